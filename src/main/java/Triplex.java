/*
 * MIDlet entry point that builds and shows the EventBus canvas, then starts its runner's playback
 * whenever the platform calls startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Triplex extends MIDlet {

    public EventBus canvas;

    public Triplex()
    {
        canvas=new EventBus(this);
        Display.getDisplay(this).setCurrent(canvas);
    }
    
   
    public void startApp() {
        canvas.startPlayback(canvas.runner);
    }

    public void pauseApp() {
    }

    public void release()
    {
        destroyApp(false);
        // Informs the platform that the MIDlet has entered the destroyed state.
        notifyDestroyed(); 
    }
   
    public void destroyApp(boolean unconditional) {
        
    }


}
