package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A Command that carries the next learn more step number in data.
 */
public final class LearnMoreCommand extends Command {

    public Object data = null;
    
    /**
     * @param label
     * @param longLabel
     * @param commandType
     * @param priority
     */
    public LearnMoreCommand(String label, String longLabel, int commandType, int priority) {
        super(label, longLabel, commandType, priority);
    }

}
