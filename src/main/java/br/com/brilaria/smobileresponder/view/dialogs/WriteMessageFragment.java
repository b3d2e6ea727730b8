/*
 * Composes a message for destinations chosen elsewhere and hands it off for sending. newInstance
 * stores the destination list and type in the argument bundle, onCreate reads them back into
 * fields, and onCreateView wires the send button to sendMessage. sendMessage rejects empty content
 * with an alert. Otherwise it builds a sent message stamped with the current time, passes it with
 * the stored list to MessagesManager, and navigates to the messages screen.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.manager.MessagesManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class WriteMessageFragment extends Fragment{

    private static final String DESTINATION_FRAGMENT_ARGS = "DESTINATION_FRAGMENT_ARGS";
    private static final String DESTINATION_TYPE_ARGS = "DESTINATION_TYPE_ARGS";
    private List<Destination> destinationList;
    private String destinationType;
    private ImageButton sendButton;

    public static WriteMessageFragment newInstance(List<Destination> destination, String destinationType) {
        WriteMessageFragment fragment = new WriteMessageFragment();
        Bundle args = new Bundle();
        // The cast requires the runtime list to implement Serializable, such as an ArrayList.
        // Otherwise it throws ClassCastException before the fragment is built.
        args.putSerializable(DESTINATION_FRAGMENT_ARGS, (Serializable) destination);
        args.putString(DESTINATION_TYPE_ARGS, destinationType);
        fragment.setArguments(args);

        return fragment;
    }

    public WriteMessageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            destinationList = (List<Destination>) getArguments().getSerializable(DESTINATION_FRAGMENT_ARGS);
            destinationType = getArguments().getString(DESTINATION_TYPE_ARGS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View currView = inflater.inflate(R.layout.fragment_write_message, container, false);

        // ADJUST_PAN pans the window so the focused text field stays visible above the keyboard
        // instead of resizing the layout. The setting applies to the host activity's whole window,
        // not only this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        sendButton = (ImageButton) currView.findViewById(R.id.btn_sendmessage);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        return currView;
    }

    private void sendMessage() {
        String subject = ((EditText) getView().findViewById(R.id.newmessage_subject)).getText().toString();
        String content = ((EditText) getView().findViewById(R.id.newmessage_content)).getText().toString();

        // Only the content is required, and an empty subject is accepted. On empty content the
        // alert is shown and the user stays on this screen with the typed text intact.
        if (content == null || content.length() == 0){
            NavigationHelper.showAlertDialog(R.string.alert_newmessage_title, R.string.alert_newmessage_message_emptycontent, null);
        } else {

            MessageInfo message = new MessageInfo(MessageInfo.Direction.Sent);
            message.setSubject(subject);
            message.setContent(content);
            message.setDate(new Date());

            MessagesManager.sendMessage(message, destinationList);

            // Navigation to the messages screen follows as soon as MessagesManager.sendMessage
            // returns.
            NavigationHelper.showFragment(FragmentTag.Messages, R.id.container_details);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
