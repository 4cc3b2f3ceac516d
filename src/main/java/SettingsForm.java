/*
 * Builds and shows an editing form from byte-array labels, then on OK validates the entries and
 * writes them into Settings. populate converts each array with new String and clears any earlier
 * items. It then adds a value field, an optional two-option mode choice, a numeric count field
 * prefilled from Settings and a message, attaches back and OK commands, and makes the form
 * current. commandAction either returns to CMIDlet.mainScreen with saved false, or stores inputs
 * that pass its checks and returns with saved true; GameCanvas.formShown is set while the form
 * shows and cleared on either exit.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {
    public Command backCommand;
    public Command okCommand = null;
    public TextField valueField = null;
    public TextField countField = null;
    public ChoiceGroup modeChoice = null;
    public StringItem messageItem = null;
    public String backLabel = null, okLabel = null;
    /**
     * Static, though written through this; it reports whether the last close stored new values.
     */
    public static boolean saved;

    public SettingsForm() {
        super("");
        this.setCommandListener(this);


    }

    public final void populate(byte[] title, byte[] backButton, byte[] okButton,byte[] editTitle,
                        byte[] countTitle, byte[] modeTitle, byte[] textValue,
                        byte[] option0, byte[] option1, byte[] message,
                        boolean showMode, int keyLength, int countLength) {
        // Reset first because commandAction takes the mode branch exactly when modeChoice is
        // non-null; otherwise a plain populate after a mode one would save into the mode settings.
        this.modeChoice = null;
        this.backLabel = new String(backButton);
        this.okLabel = new String(okButton);
        String titleString = new String(title);



        String editTitleString = new String(editTitle);
        String countTitleString = new String(countTitle);
        String modeTitleString = new String(modeTitle);
        String textValueString = new String(textValue);
        String option0String = new String(option0);
        String option1String = new String(option1);
        String messageString = new String(message);
        // Removes items from any earlier populate so repeated calls do not stack fields.
        this.deleteAll();
        this.setTitle(titleString);
        // keyLength caps the characters the field accepts; the given text is inserted at position
        // 0 of the empty field.
        this.valueField = new TextField(editTitleString, "", keyLength, TextField.INITIAL_CAPS_WORD);
        this.valueField.insert(textValueString,0);
        this.valueField.setPreferredSize(240, 12);
        this.append(this.valueField);

        if (showMode){
            this.modeChoice = new ChoiceGroup(modeTitleString, ChoiceGroup.EXCLUSIVE);
            this.modeChoice.append(option0String, null);

            this.modeChoice.append(option1String, null);

            // The second option starts selected, which commandAction stores as modeFlag true.
            this.modeChoice.setSelectedIndex(1, true);
            this.append(this.modeChoice);
        }
        this.countField = new TextField(countTitleString, "", countLength, TextField.NUMERIC);
        // The count field is prefilled from the count saved for the same kind of form, modeCount
        // or plainCount.
        if(showMode){
            this.countField.insert(new String(Settings.modeCount), 0);
        }
        else{
            this.countField.insert(new String(Settings.plainCount), 0);
        }

        this.countField.setPreferredSize(240, 10);
        this.append(this.countField);

        this.messageItem = new StringItem(null, messageString);
        this.append(this.messageItem);

        if (this.backLabel != null) {
            this.backCommand = new Command(this.backLabel, Command.BACK, 1);
            this.addCommand(this.backCommand);

        }

        if (this.okLabel != null) {
            this.okCommand = new Command(this.okLabel, Command.OK, 1);
            this.addCommand(this.okCommand);


        }
        GameCanvas.formShown = true;
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.BACK) {
            // Both commands are removed on leaving because populate adds freshly made ones next
            // time.
            this.removeCommand(this.okCommand);
            this.removeCommand(this.backCommand);
            this.saved = false;
            Display.getDisplay(CMIDlet.instance).setCurrent(CMIDlet.mainScreen);
            GameCanvas.formShown = false;
        } else if (c.getCommandType() == Command.OK) {
            try {
                // The entry is taken only when the trimmed value is non-empty and differs from
                // string 37 of Engine.stringTable, and the trimmed count is non-empty and parses
                // above zero; otherwise the form stays shown. A count of " 5 " trims to 5 and
                // passes, 0 is refused, and non-numeric text throws and is swallowed by the catch
                // below.
                if (!this.valueField.getString().trim().equals("") && !this.valueField.getString().trim().equals(new String(Engine.stringTable.loadString(37)))
                        && !this.countField.getString().trim().equals("")) {
                    if (Integer.parseInt(countField.getString().trim()) > 0) {
                        this.removeCommand(this.okCommand);
                        this.removeCommand(this.backCommand);
                        byte[] valueByte = this.valueField.getString().trim().getBytes();
                        byte[] countByte = this.countField.getString().trim().getBytes();
                        if (this.modeChoice != null) {
                            // Each value is copied into a new array of exactly its length.
                            Settings.modeValue = new byte[valueByte.length];
                            Settings.modeCount = new byte[countByte.length];
                            System.arraycopy(valueByte, 0, Settings.modeValue, 0, valueByte.length);
                            System.arraycopy(countByte, 0, Settings.modeCount, 0, countByte.length);
                            // modeFlag is true when the second option is selected.
                            Settings.modeFlag = !this.modeChoice.isSelected(0);
                        } else {
                            Settings.plainValue = new byte[valueByte.length];
                            Settings.plainCount = new byte[countByte.length];
                            System.arraycopy(valueByte, 0, Settings.plainValue, 0, valueByte.length);
                            System.arraycopy(countByte, 0, Settings.plainCount, 0, countByte.length);
                        }
                        // Set in both branches, so after a plain save it follows whatever modeFlag
                        // the last mode save left.
                        Settings.useDefault = !Settings.modeFlag;

                        this.saved = true;
                        Display.getDisplay(CMIDlet.instance).setCurrent(CMIDlet.mainScreen);
                        GameCanvas.formShown = false;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
