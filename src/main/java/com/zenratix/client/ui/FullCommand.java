package com.zenratix.client.ui;

import javax.microedition.lcdui.Command;

/**
 * Extended Command that carries an arbitrary payload
 * object alongside the label, type and priority.
 */
public class FullCommand extends Command {

    /**
     * Starts null; handlers that read it must cast it and allow for null.
     */
    public Object payload = null; // extra data attached to the command

    public FullCommand(String label, int commandType,
                            int priority) {
        super(label, commandType, priority);
    }
}
