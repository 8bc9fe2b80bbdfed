/*
 * Shows one checkbox with an icon for each speaker and copies the boxes into the parent's
 * togglestate array, after which the parent rebuilds its timestamp buttons. Names and icons come
 * from the parent's interpreter, so both must be ready before the frame is built; the frame sits
 * beside the player frame and fills the width that is left.
 */
package elsalia;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpeakerSelectFrame extends JInternalFrame {

    private Elsalia parent;
    JCheckBox[] speakerToggles;
    private Image[] speakericons;
    private String[] speakernames;
    private JLabel textLabel = new JLabel();
    private Toolkit tk = Toolkit.getDefaultToolkit();
    private VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();

    public SpeakerSelectFrame (Elsalia parent) {
	// Makes the frame resizable, maximizable and iconifiable, but not closable.
	super("Actors", true, false, true, true);

	this.parent = parent;
	putClientProperty("JInternalFrame.isPalette", Boolean.TRUE);

	// The box count follows togglestate, so getSpeakerNames must have at least that many entries.
	speakerToggles = new JCheckBox[parent.togglestate.length];

	speakernames = parent.movieinterpreter.getSpeakerNames();
	speakericons = parent.movieinterpreter.getSpeakerIcons();

	jbInit();

	setLocation(parent.playerframe.getSize().width+Elsalia.GAP, 0);

	// Width is what remains of the parent after the player frame, the gap and this frame's insets;
	// height matches the player frame.
	setSize(parent.getSize().width-Elsalia.GAP-parent.playerframe.getSize().width-getInsets().left-getInsets().right, parent.playerframe.getHeight());
	setVisible(true);

    }

    /**
     * Copies every box, not just the changed one. A ChangeListener also fires on rollover and
     * press, so this can run several times per click.
     */
    void jToggleButton_stateChanged(ChangeEvent e) {
	for (int i=0;i<speakerToggles.length;i++)
	    parent.togglestate[i] = speakerToggles[i].isSelected();
	parent.updateTimeStampsButtons();
    }


    void jbInit() {
	textLabel.setText("Filter actors:");

	getContentPane().setLayout(verticalFlowLayout);
	
        getContentPane().add(textLabel, null);

	String[] speakernames = parent.movieinterpreter.getSpeakerNames();

	for (int i=0;i<speakerToggles.length;i++) {

	    JPanel speakerPanel = new JPanel();
	    JLabel speakerLabel = new JLabel();
	    speakerPanel.setLayout(new GridLayout(1, 2));
	    
	    speakerToggles[i] = new JCheckBox(speakernames[i]);
	    speakerToggles[i].setVerticalTextPosition(SwingConstants.TOP);
	    speakerToggles[i].setHorizontalTextPosition(SwingConstants.RIGHT);
	    
	    
	    // A missing icon array or a failed image is caught here, so the box still appears without
	    // a picture.
	    try {
		speakerLabel.setIcon(new ImageIcon(speakericons[i]));
	    } catch (Exception e) {
		System.out.println("No Icon for Speaker Checkbox #"+i);
	    };

	    speakerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
	    // Boxes start from the parent's stored state, so a rebuilt frame shows the choices already
	    // made.
	    speakerToggles[i].setSelected(parent.togglestate[i]);	    
	    
	    speakerToggles[i].addChangeListener (new ChangeListener() {
		public void stateChanged (ChangeEvent e) {
		    jToggleButton_stateChanged(e);
		}
	    });
	    
	    speakerPanel.add(speakerToggles[i]);
	    speakerPanel.add(speakerLabel);

	    getContentPane().add(speakerPanel, null);

	}

    }

}
