/*
 * Shows the message list from MessagesManager and lets the user tick messages, tick or untick all
 * of them, delete the ticked ones, or open the recipient picker to write a new one. onCreateView
 * builds the adapter over the list MessagesManager returns, finds the views and wires the buttons.
 * onActivityCreated then attaches the adapter and calls update, so both must have run before
 * update or selectAll is used. The checked flag lives on each MessageInfo, so list clicks, row
 * checkboxes and select-all all change the same state, and buildView reads it back when rows are
 * redrawn.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.manager.MessagesManager;
import br.com.brilaria.smobileresponder.resources.DateTimeHelper;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class MessagesFragment extends Fragment implements TemplatedListAdapter.ITemplateFactory<MessageInfo> {

	private ListView listView;
	private TextView emptyListTextView;
	/**
	 * Built in onCreateView over the list from MessagesManager. Each change to message state here
	 * ends with notifyDataSetChanged on it so the rows redraw.
	 */
	private BaseAdapter adapter;

	/**
	 * Switches between the empty-text view and the list by the current message count. The adapter
	 * is told to redraw only when there is something to show.
	 */
	public void update() {
		if (MessagesManager.getMessages().size() == 0) {
			emptyListTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyListTextView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The first pass checks every message while noting whether any was unchecked. If none was, a
	 * second pass unchecks them all, so the button acts as a toggle.
	 */
	private void selectAll() {
		List<MessageInfo> messages = MessagesManager.getMessages();
		boolean allSelected = true;
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo message = messages.get(i);
			if (!message.getChecked()) {
				allSelected = false;
			}
			message.setChecked(true);
		}

		// Example: three messages with two checked all end checked, while three already checked
		// all end unchecked. An empty list leaves allSelected true, but neither loop does
		// anything.
		if (allSelected) {
			// all selected, unselect all of them
			for (int i = 0; i < messages.size(); i++) {
				messages.get(i).setChecked(false);
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Puts DestinationsFragment on screen with a back-stack entry named by the Messages tag, so
	 * going back returns to this list. It sets the action bar title only when a current activity
	 * is known.
	 */
	private void composeNewMessage() {
		DestinationsFragment destinationsFragment = new DestinationsFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Activity activity = NavigationHelper.getCurrentActivity();

		if (activity != null) {
			ActionBar actionBar = activity.getActionBar();
			actionBar.setTitle("Selecione o(s) destinatário(s)");
		}
		// Without a current activity the new fragment is added with no container. Otherwise it
		// replaces the content of the container whose id this fragment carries, since getId
		// returns the container id for a fragment added to one.
		if (activity == null) {
			fragmentManager.beginTransaction()
				.add(destinationsFragment, FragmentTag.Destinations.getTag())
				.addToBackStack(FragmentTag.Messages.getTag())
				.commit();
		} else {
			fragmentManager.beginTransaction()
				.replace(this.getId(), destinationsFragment, FragmentTag.Destinations.getTag())
				.addToBackStack(FragmentTag.Messages.getTag())
				.commit();
			fragmentTransaction.commit();
		}
	}

	/**
	 * MessagesManager does the removal, and update then hides the list if nothing remains.
	 */
	private void deleteSelected() {
		MessagesManager.deleteSelected();
		this.update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_messages, container, false);
		List<MessageInfo> messages = MessagesManager.getMessages();

		// The adapter holds the same list reference returned above, and buildView below is the
		// factory that draws each row.
		adapter = new TemplatedListAdapter<MessageInfo>(getActivity(), messages, this);
		this.emptyListTextView = (TextView) fragmentView.findViewById(R.id.fragment_messages_empty);
		this.listView = (ListView) fragmentView.findViewById(R.id.fragment_messages_list);
		// Rows stack from the bottom and the list scrolls to the end whenever its data changes,
		// keeping the last entries in view.
		this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.listView.setStackFromBottom(true);
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Takes the message by position from MessagesManager again. This relies on that
				// list keeping the order the adapter shows.
				MessageInfo info = MessagesManager.getMessages().get(position);
				info.setChecked(!info.getChecked());

				adapter.notifyDataSetChanged();
			}
		};

		this.listView.setClickable(true);
		this.listView.setOnItemClickListener(onItemClickListener);

		View.OnClickListener onSelectAllClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll();
			}
		};
		Button selectAllButton = (Button) fragmentView.findViewById(R.id.fragment_messages_selectall);
		selectAllButton.setOnClickListener(onSelectAllClick);

		View.OnClickListener onCompose = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				composeNewMessage();
			}
		};
		Button composeButton = (Button) fragmentView.findViewById(R.id.fragment_messages_compose);
		composeButton.setOnClickListener(onCompose);

		View.OnClickListener onDeleteClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		};
		Button deleteButton = (Button) fragmentView.findViewById(R.id.fragment_messages_delete);
		deleteButton.setOnClickListener(onDeleteClick);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is attached here rather than in onCreateView, and update then sets which of
		// the list or the empty text is visible.
		this.listView.setAdapter(adapter);
		this.listView.setTextFilterEnabled(true);

		update();
	}

	@Override
	public View buildView(LayoutInflater layoutInflater, MessageInfo messageInfo, View convertView,
		ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so each row gets
		// its own checkbox and listener.
		View view = layoutInflater.inflate(R.layout.view_message_item, parent, false);
		if (messageInfo == null) {
			return view;
		}

		SimpleDateFormat dateFormat = DateTimeHelper.getDateFormat();

		String subject = messageInfo.getSubject();
		String body = messageInfo.getContent();
		String messageDateTime = dateFormat.format(messageInfo.getDate());

		// A null or empty subject hides the subject view instead of showing blank text.
		if (subject != null && subject.length() > 0) {
			TextView subjectText = (TextView) view.findViewById(R.id.view_message_item_subject);
			subjectText.setText(subject);
		} else {
			view.findViewById(R.id.view_message_item_subject).setVisibility(View.GONE);
		}

		String senderMask = "";
		// The direction picks a string resource that is used as a MessageFormat pattern, with the
		// sender's user name filling {0}. Any other direction uses the bare pattern {0}, so only
		// the name is shown.
		switch (messageInfo.getMessageDirection()) {
			case Sent:
				senderMask = getString(R.string.messages_sent_mask);
				break;
			case Received:
				senderMask = getString(R.string.messages_received_mask);
				break;
			default:
				senderMask = "{0}";
		}

		TextView senderText = (TextView) view.findViewById(R.id.view_message_item_sender);
		senderText.setText(MessageFormat.format(senderMask, messageInfo.getSender().getUserName()));

		TextView bodyText = (TextView) view.findViewById(R.id.view_message_item_content);
		bodyText.setText(body);

		TextView dateText = (TextView) view.findViewById(R.id.view_message_item_datetime);
		dateText.setText(messageDateTime);

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.view_message_item_checkbox);
		// The state is set before the listener is attached, so this setChecked does not write
		// back. The message is kept in the tag so the listener can update it directly, without a
		// redraw.
		checkbox.setChecked(messageInfo.getChecked());
		checkbox.setTag(messageInfo);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MessageInfo info = (MessageInfo) buttonView.getTag();
				info.setChecked(isChecked);
			}
		});

		return view;
	}
}
