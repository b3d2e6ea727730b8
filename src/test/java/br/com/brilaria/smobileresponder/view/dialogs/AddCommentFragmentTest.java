/*
 * Opens the add-comment dialog for a logged-on unit and checks that an empty comment is refused
 * with an alert. It then checks that a typed comment is appended to the comments of the unit's
 * event and that the dialog closes.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.view.View;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AddCommentFragmentTest extends WithStandIn {
    @Test
    public void aCommentIsAddedToTheUnitsEventAndAnEmptyOneIsRefused() {
        logOn("carlos.lima", "1234", "USB-03");
        NavigationHelper.showFragment(FragmentTag.AddComment, null);
        Host.settle();
        View dialog = NavigationHelper.getFragment(FragmentTag.AddComment).getView();

        dialog.findViewById(R.id.addComment_execute).performClick();
        assertEquals("Comentário: Informe o comentário.", Host.alert());
        Host.confirmAlert();

        ((EditText) dialog.findViewById(R.id.addComment_content)).setText("Paciente estável.");
        dialog.findViewById(R.id.addComment_execute).performClick();
        Host.settle();
        // The comment lands on event 1003 for unit USB-03, after that event's existing comment.
        assertEquals("[\"Gestante de 39 semanas com contrações a cada 5 minutos.\",\"Paciente estável.\"]",
                server.getState().getEvent("1003").optJSONArray("Comments").toString());
        // getFragment returns null once the dialog has closed after a successful send.
        assertNull(NavigationHelper.getFragment(FragmentTag.AddComment));
    }
}
