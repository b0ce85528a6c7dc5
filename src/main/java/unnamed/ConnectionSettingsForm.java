/*
 * Shows a settings form whose field depends on a dialog-type code, and applies the entry on OK.
 * Codes 113 and 112 get a server field, while 114, 151, 102, 159 and -1 get a masked value field.
 * On OK for a handled code, blank input shows an alert and leaves the form up. Otherwise the text
 * goes into the shared Config, AppBootstrap.initialize runs, and the device is activated, except
 * for 151. Cancel returns to the status screen.
 */
package unnamed;

import com.zenratix.Visto;
import com.zenratix.datastore.Config;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This Form implements a set of essential user-definable fields
 * for basic device usage.
 */
public final class ConnectionSettingsForm extends Form implements CommandListener {

	private static final Command okCommand
	= new Command(Messages.okLabel, Command.SCREEN, 1);
	private static final Command cancelCommand
	= new Command(Messages.cancelLabel, Command.CANCEL, 2);

	private TextField serverField = null;
	private TextField valueField = null;

	private Visto app;
	private Config settings;
	/**
	 * Dialog-type code from the constructor; buildForm and commandAction branch on the same
	 * values.
	 */
	private int mode;

	public ConnectionSettingsForm(int dialogType) {
		super(Messages.settingsTitle);
		this.mode = dialogType;
		this.initFields();
		this.buildForm(this.mode);
	}

	/**
	 * Call for the Form to appear on the user screen.
	 */
	public final void show() {
		Visto.myDisplay.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == okCommand) {
			if (mode == 113 || mode == 112) {
				String server = serverField.getString().trim();
				if ("".equals(server)) {
					// Input that trims to empty, such as only spaces, shows alert 301 and keeps
					// this form current.
					Visto.myDisplay.setCurrent(new ProtocolException(301).toAlert());
					return;
				}
				// The host is stored before initialize, so if initialize fails the alert shows but
				// the new host stays in settings.
				settings.host = server;
				try {
					AppBootstrap.initialize();
				} catch (ProtocolException pe) {
					Visto.myDisplay.setCurrent(pe.toAlert());
					return;
				}
				app.activateDevice();
			} else if (mode == 114 || mode == 151 || mode == 102 || mode == 159) {
				String value = valueField.getString().trim();
				if ("".equals(value)) {
					Visto.myDisplay.setCurrent(new ProtocolException(302).toAlert());
					return;
				}
				settings.user = value;
				try {
					AppBootstrap.initialize();
				} catch (ProtocolException pe) {
					Visto.myDisplay.setCurrent(pe.toAlert());
					return;
				}
				// Code 151 skips activation: it returns to the status screen, then hands the value
				// to SyncService.
				if (mode != 151) {
					app.activateDevice();
				} else {
					app.showStatus();
					SyncService.sendCredentials(value);
				}
			}
		} else if (command == cancelCommand) {
			app.showStatus();
		}
	}

	private void initFields() {
		app = Visto.getInstance();
		settings = Visto.config;
	}

	private void buildForm(int dialogType) {
		if (dialogType == 113 || dialogType == 112) {
			serverField = new TextField(Messages.serverLabel,"",100,TextField.ANY);
			// This replaces the ANY constraint with URL input, which a host name fits.
			serverField.setConstraints(TextField.URL);
			append(serverField);
		}
		if (dialogType == 114 || dialogType == 151 || dialogType == 102 || dialogType == 159 || dialogType == -1) {
			valueField = new TextField(Messages.valueLabel,"",64,TextField.PASSWORD|TextField.NON_PREDICTIVE);
			append(valueField);
		}
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		setCommandListener(this);	
	}
}
