/**
 * Sets itself up as the shared script runner, starting at the "main" script, and takes its canvas
 * from the EventBus singleton. It reports that canvas's size as strings and turns one- to
 * three-digit codes into packed RGB colours.
 */
public class Editor extends ScriptRunner {
    private static Editor instance;
    public Editor(String l,int lv){
        super("");
        editor=this;
        try {
            instance=this;
            startScript="main";
            label="12.22";
        
            canvas = EventBus.getInstance();
        } catch (Exception e) {
            System.out.println("Editor_constructor_exc "+e.toString());
        }
    }
    public static Editor getInstance(){
       return instance; 
    }
    public String getWidthString(){
        return String.valueOf(canvas.getWidth());
    }
    public String getHeightString(){
        return String.valueOf(canvas.getHeight());
    }

    /** Pads or trims the code to three digits and packs each digit, scaled by 28, into its own byte. */
    public int decodeColor(String newCode){
        
        if (newCode.length()==1) newCode="00"+newCode;
        if (newCode.length()==2) newCode="0"+newCode;
        if (newCode.length()>3) newCode=newCode.substring(newCode.length()-3);
        // For "123", red is 1*28=28, green 2*28=56 and blue 3*28=84; digit 9 gives 252, so each
        // channel fits in its byte.
        return  Integer.parseInt(newCode.substring(0,1))*65536*28 + 
                Integer.parseInt(newCode.substring(1,2))*256*28 +
                Integer.parseInt(newCode.substring(2,3))*28 ;
    }
    private EventBus canvas;
}
