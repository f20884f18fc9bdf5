/*
 * Stand-in for material-intro-screen's MessageButtonBehaviour: a small working replacement
 * written for this project.
 */
package agency.tango.materialintroscreen;

import android.view.View;

/**
 * What the intro's message button shows and does while its slide shows.
 */
public class MessageButtonBehaviour {

    private final View.OnClickListener clickListener;

    private final String messageButtonText;

    /**
     * @param clickListener     run when the message button is clicked
     * @param messageButtonText text of the message button
     */
    public MessageButtonBehaviour(View.OnClickListener clickListener, String messageButtonText) {
        this.clickListener = clickListener;
        this.messageButtonText = messageButtonText;
    }

    View.OnClickListener getClickListener() {
        return clickListener;
    }

    String getMessageButtonText() {
        return messageButtonText;
    }
}
