/*
 * Offers the unit the status changes allowed from its current status, as a list of colored
 * buttons. getStatusButtons builds that list once per view, TemplatedListAdapter draws each entry
 * through buildView, and a click runs the entry's doAction and closes this dialog.
 * Forward-transition buttons ask for confirmation before calling the matching UnitsManager method.
 * Return buttons open a separate dialog for picking a return reason. The adapter is attached in
 * onActivityCreated, after onCreateView has stored the list view.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.ArrayList;

public class ChangeStatusFragment extends DialogFragment implements
		TemplatedListAdapter.ITemplateFactory<ChangeStatusFragment.StatusButton> {

    /**
     * Shared by the adapter and the click listener, so a clicked position indexes the same entry
     * that was drawn.
     */
    private ArrayList<StatusButton> statusButtonList;
    private BaseAdapter adapter;
    private ListView listView;

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_changestatus, container, false);

        // The list reflects the unit status at view creation; it is not rebuilt if the status
        // changes while the dialog is open.
        statusButtonList = getStatusButtons();

        // This fragment is the template factory, so the adapter calls buildView for each row.
        adapter = new TemplatedListAdapter<StatusButton>(this.getActivity(), statusButtonList, this);

        listView = (ListView) result.findViewById(R.id.fragment_changestatus_list);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // doAction runs before the dismiss. For a forward status it only opens the
                // confirmation question, so this list closes while that question is still shown,
                // and the status changes only if the user confirms.
                StatusButton statusButton = statusButtonList.get(index);
                statusButton.doAction();
                ChangeStatusFragment.this.dismiss();
            }
        };

        // Rows are made clickable so the item listener receives taps on entries.
        listView.setClickable(true);
        listView.setOnItemClickListener(onItemClickListener);

		return result;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView, relying on listView having been assigned there
        // first.
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		
		// The title is set on the default dialog from super, which then hosts the view from
		// onCreateView.
		result.setTitle(R.string.changeunitstaus_title);
		
		return result;
	}

    @Override
    public View buildView(LayoutInflater inflater, StatusButton statusButton, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on every call; convertView is not reused.
        View result = inflater.inflate(R.layout.view_changestatus_item, viewGroup, false);
        TextView button = (TextView) result.findViewById(R.id.view_changestatus_button);
        // The color is an ARGB int used directly as the background, and the text is set from the
        // string resource id held by the button.
        button.setBackgroundColor(statusButton.getColor());
        button.setText(statusButton.getDescription());

        return result;
    }

    /**
     * Maps the current status to its choices, with the return option first where it is offered.
     * Dispatched, Acknowledged, EnRoute, Arrived and TransportArrive give return plus the next
     * status. Transport offers only TransportArrive, and Redirecting offers only Transport. Any
     * other status falls through the switch and yields an empty list, and the status must not be
     * null, since switching on a null enum throws.
     */
    @SuppressWarnings("incomplete-switch")
    private ArrayList<StatusButton> getStatusButtons() {
        ArrayList<StatusButton> result = new ArrayList<StatusButton>();

        UnitStatus status = UnitsManager.getUnitStatus();

        switch (status) {
            case Dispatched:
                result.add(new ReturnStatusButton());
                result.add(new UnitStatusButton(UnitStatus.Acknowledged));
                break;
            case Acknowledged:
                result.add(new ReturnStatusButton());
                result.add(new UnitStatusButton(UnitStatus.EnRoute));
                break;
            case EnRoute:
                result.add(new ReturnStatusButton());
                result.add(new UnitStatusButton(UnitStatus.Arrived));
                break;
            case Arrived:
                result.add(new ReturnStatusButton());
                result.add(new UnitStatusButton(UnitStatus.Transport));
                break;
            case Transport:
                result.add(new UnitStatusButton(UnitStatus.TransportArrive));
                break;
            case TransportArrive:
                result.add(new ReturnStatusButton());
                result.add(new UnitStatusButton(UnitStatus.Redirecting));
                break;
            case Redirecting:
                result.add(new UnitStatusButton(UnitStatus.Transport));
                break;
        }

        return result;
    }

    /**
     * Base for one list entry: a string resource id for the label, a color for the background, and
     * the action run on click.
     */
    public abstract class StatusButton {
        private int description;
        private int color;

        public StatusButton(int description, int color) {
            this.description = description;
            this.color = color;
        }

        /**
         * Returns a string resource id, not text; buildView passes it to setText as a resource.
         */
        public int getDescription() {
            return description;
        }

        public int getColor() {
            return color;
        }

        public abstract void doAction();
    }

    /**
     * Entry that moves the unit to unitStatus, taking its label and color from that status.
     */
    public class UnitStatusButton extends StatusButton {
        UnitStatus unitStatus;

        public UnitStatusButton(UnitStatus unitStatus) {
            super(unitStatus.getDescriptionResourceId(), unitStatus.getColor());
            this.unitStatus = unitStatus;
        }

        @Override
        public void doAction() {
            switch (unitStatus) {
                case Acknowledged:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Runs only on the positive answer; each case below repeats
                                    // this pattern with its own UnitsManager call.
                                    UnitsManager.acknowledge();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
                case EnRoute:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnitsManager.enroute();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
                case Arrived:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnitsManager.arrive();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
                case Transport:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnitsManager.transport();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
                case TransportArrive:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnitsManager.transportArrive();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
                case Redirecting:
                    NavigationHelper.showAskDialog(R.string.changestatus_confirmation, R.string.changestatus_confirm_change_status,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnitsManager.redirect();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    break;
            }
        }
    }

    /**
     * Entry labeled with the close-event string whose action opens the AddCommentDevolucao dialog.
     */
    public class CloseStatusButton extends StatusButton {
        public CloseStatusButton() {
            // parseColor of "#FFFFFF" gives opaque white, the same background used by the return
            // entries.
            super(R.string.changeunitstaus_closeevent, Color.parseColor("#FFFFFF"));
        }

        @Override
        public void doAction() {
            NavigationHelper.showFragment(FragmentTag.AddCommentDevolucao, null);
        }
    }

    /**
     * Return entry placed by getStatusButtons; it opens the AddCommentDevolucao dialog, which
     * lists the return reasons allowed for the unit's current status.
     */
    public class ReturnStatusButton extends StatusButton {
        private UnitStatus unitStatus = null;

        public ReturnStatusButton() {
            super(R.string.changeunitstaus_returnevent, Color.parseColor("#FFFFFF"));
        }

        @Override
        public void doAction() {
            // Passes no arguments; the opened dialog reads the unit status itself through
            // UnitsManager.
            NavigationHelper.showFragment(FragmentTag.AddCommentDevolucao, null);
        }
    }

    /**
     * Return entry whose action opens the before-en-route dialog, which offers disposition codes
     * starting with "0" instead of status-filtered return reasons.
     */
    public class ReturnStatusBeforeEnrouteButton extends StatusButton {
        public ReturnStatusBeforeEnrouteButton() {
            super(R.string.changeunitstaus_returnevent, Color.parseColor("#FFFFFF"));
        }

        @Override
        public void doAction() {
            NavigationHelper.showFragment(FragmentTag.AddCommentDevolucaoBeforeEnroute, null);
        }
    }
}
