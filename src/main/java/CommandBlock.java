/**
 * Holds one entry's state while it runs: its address range, its base address, its opcode step and
 * a mode, plus the parameter cursor that runCommands moves forward.
 */
public class CommandBlock {
  public CommandBlock(ScriptRunner scr, int iStart, int iEnd, int iBase, int iParam, int nStart, int step) {
    startAddress = iStart;
    endAddress = iEnd;
    baseAddress = iBase;
    paramIndex = iParam;
    mode = nStart;
    stepSize = step;
  }

  public int startAddress;
  public int endAddress;
  public int baseAddress;
  public int paramIndex;
  public int mode;
  public int stepSize;
}
