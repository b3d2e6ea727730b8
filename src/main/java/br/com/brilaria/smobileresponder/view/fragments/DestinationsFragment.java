/*
 * Lets the user pick message recipients from three tabs (person, group and terminal) and opens the
 * composer with the checked ones. Each tab's entries are cached in static lists shared by every
 * instance. A tab click fetches through MessagesManager.getDestinations when its list is empty,
 * and otherwise redraws it via showResults and setItemsVisibility, which swaps the visible
 * ListView, rebuilds its adapter and rebinds item listeners. Row clicks and the check-all box flip
 * Destination checked flags, and per-tab booleans track whether check-all is on. The write button
 * gathers checked entries from all tabs and pushes WriteMessageFragment onto the back stack.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;
import br.com.brilaria.smobileresponder.manager.MessagesManager;
import br.com.brilaria.smobileresponder.resources.DestinationsAdapter;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.dialogs.WriteMessageFragment;

import java.util.ArrayList;
import java.util.List;

public class DestinationsFragment extends Fragment {

    private View rootView;
    private ListView listView;

    /**
     * Per-tab check-all state, toggled by checkAllDestinations and cleared by any row click in
     * that tab. It decides whether the shared check-all box is shown checked when a tab is chosen.
     */
    private boolean checkAllTerms;
    private boolean checkAllPeople;
    private boolean checkAllGroups;
    private ListView lvPerson;
    private ListView lvTerminal;
    private ListView lvGroup;
    /**
     * These lists are static, so they outlive the fragment's views and are shared by all
     * instances. setItemsVisibility replaces them with each list it displays, and the constructor
     * resets them to empty.
     */
    private static List<Destination> personList;
    private static List<Destination> terminalList;
    private static List<Destination> groupList;
    /**
     * Rebuilt by filterCheckedItems on each write press and handed to WriteMessageFragment.
     */
    private static List<Destination> checkedItems;
    private BaseAdapter personAdapter;
    private BaseAdapter terminalAdapter;
    private BaseAdapter groupAdapter;
    /**
     * Type of the tab last chosen, passed to the composer. Each tab listener sets it together with
     * lastTab.
     */
    private static String destinationType;
    /**
     * Tab that check-all and view restoration act on. It stays null until onCreateView finds the
     * person list empty or a tab is clicked.
     */
    private static String lastTab;

    /**
     * Creating any instance empties the static caches, so a new fragment refetches destinations
     * instead of reusing those of an earlier one.
     */
    public DestinationsFragment() {
        personList = new ArrayList<>();
        terminalList = new ArrayList<>();
        groupList = new ArrayList<>();
        checkedItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View currView = inflater.inflate(R.layout.message_destinations, container, false);

        // On first display, or any display after the constructor reset, request person
        // destinations and make person the default tab.
        if(personList.isEmpty()) {
            MessagesManager.getDestinations("PERSON");
            destinationType = "PERSON";
            lastTab = "PERSON";
        }

        View.OnClickListener onClickListenerPerson = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                destinationType = "PERSON";
                lastTab = "PERSON";
                if(personList.isEmpty()) {
                    MessagesManager.getDestinations("PERSON");
                } else {
                    showResults(personList, destinationType);
                }

                // One box serves all three tabs, so it is brought in line with this tab's own
                // flag. For example, with check-all on for people and off for groups, switching to
                // groups unchecks the box.
                setAllItemsCheckedCurrentValue(checkAllPeople);
            }
        };

        View.OnClickListener onClickListenerGroup = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                destinationType = "GROUP";
                lastTab = "GROUP";
                if(groupList.isEmpty()) {
                    MessagesManager.getDestinations("GROUP");
                } else {
                   showResults(groupList, destinationType);
                }

                setAllItemsCheckedCurrentValue(checkAllGroups);
            }
        };

        View.OnClickListener onClickListenerTerminal = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                destinationType = "TERMINAL";
                lastTab = "TERMINAL";
                if(terminalList.isEmpty()) {
                    MessagesManager.getDestinations("TERMINAL");
                } else {
                    showResults(terminalList, destinationType);
                }

                setAllItemsCheckedCurrentValue(checkAllTerms);
            }
        };

        View.OnClickListener onClickListenerCheckAll = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                checkAllDestinations();
            }
        };

        RadioButton tabPerson = (RadioButton) currView.findViewById(R.id.destination_tab_person);
        tabPerson.setOnClickListener(onClickListenerPerson);
        RadioButton tabGroup = (RadioButton) currView.findViewById(R.id.destination_tab_group);
        tabGroup.setOnClickListener(onClickListenerGroup);
        RadioButton tabTerminal = (RadioButton) currView.findViewById(R.id.destination_tab_terminal);
        tabTerminal.setOnClickListener(onClickListenerTerminal);
        CheckBox checkAll = (CheckBox) currView.findViewById(R.id.chk_all_destinations);
        checkAll.setOnClickListener(onClickListenerCheckAll);

        Button writeMessage = (Button) currView.findViewById(R.id.btn_writemessage);
        writeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no entry checked in any tab, the press does nothing and no composer opens.
                filterCheckedItems();
                if (checkedItems.isEmpty()){
                    return;
                }

                // The composer gets entries from all three tabs, but only the type of the tab
                // currently shown.
                WriteMessageFragment writeMessageFragment = WriteMessageFragment.newInstance(checkedItems, destinationType);
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction();

                Activity act = NavigationHelper.getCurrentActivity();
                // Without an attached activity the composer is added without a container.
                // Otherwise it replaces this fragment in its own container (getId()). Either way
                // the transaction goes on the back stack under the Destinations tag, so Back pops
                // it and returns here.
                if (getActivity() == null) {
                    fragmentManager.beginTransaction().add(writeMessageFragment, FragmentTag.WriteMessage.getTag())
                            .addToBackStack(FragmentTag.Destinations.getTag()).commit();

                    act.getActionBar().setTitle("SMobile Responder - SAMU 192 Recife");
                } else {
                    fragmentManager.beginTransaction().replace(getId(), writeMessageFragment, FragmentTag.WriteMessage.getTag())
                            .addToBackStack(FragmentTag.Destinations.getTag()).commit();

                    act.getActionBar().setTitle("SMobile Responder - SAMU 192 Recife");
                }
            }
        });

        return currView;
    }

    /**
     * Toggles the check-all flag of lastTab, applies it to every entry of that tab's list, then
     * redraws the tab so the rows show it. For example, with the people flag false, one click sets
     * it true and checks every person. A second click unchecks them all, including entries that
     * were checked one by one.
     */
    private void checkAllDestinations() {
        switch (lastTab){
            case "PERSON":

                checkAllPeople = !checkAllPeople;

                for (Destination dest : personList) {
                    dest.setChecked(checkAllPeople);
                }

                setItemsVisibility(personList, "PERSON", true);

                break;
            case "TERMINAL":

                checkAllTerms = !checkAllTerms;

                for (Destination dest : terminalList) {
                    dest.setChecked(checkAllTerms);
                }

                setItemsVisibility(terminalList, "TERMINAL", true);

                break;
            case "GROUP":

                checkAllGroups = !checkAllGroups;

                for (Destination dest : groupList) {
                    dest.setChecked(checkAllGroups);
                }

                setItemsVisibility(groupList, "GROUP", true);
        }
    }

    /**
     * The listeners need the ListViews from getView(), which only exists once onCreateView has
     * returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        createViewListeners();
    }

    /**
     * This also refreshes the ListView references to the current view, and
     * setItemsVisibility calls it again after every redraw.
     */
    private void createViewListeners(){
        lvPerson = (ListView) getView().findViewById(R.id.person_results);
        lvTerminal = (ListView) getView().findViewById(R.id.terminal_results);
        lvGroup = (ListView) getView().findViewById(R.id.group_results);

        // A row click toggles that entry and redraws the list, clears the tab's check-all flag and
        // unchecks the shared box. The position indexes personList directly, which matches the
        // rows because setItemsVisibility built the adapter from that same list.
        lvPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentAdapter, View view, int position, long id) {

                if (personList == null) return;

                Destination selectedDest = personList.get(position);
                selectedDest.setChecked(!selectedDest.getChecked());
                if (checkAllPeople){
                    checkAllPeople = false;
                }
                personAdapter.notifyDataSetChanged();
                setAllItemsCheckedCurrentValue(checkAllPeople);

            }
        });

        // Same toggle as the person list. Here the adapter is refreshed before the flag is
        // cleared, which does not change the result, since the flag only feeds the check-all box.
        lvTerminal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentAdapter, View view, int position, long id) {
                if (terminalList == null) return;

                Destination dest = terminalList.get(position);
                dest.setChecked(!dest.getChecked());
                terminalAdapter.notifyDataSetChanged();

                if (checkAllTerms){
                    checkAllTerms = false;
                }
                setAllItemsCheckedCurrentValue(checkAllTerms);
            }
        });

        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentAdapter, View view, int position, long id) {

                if (groupList == null) return;

                Destination dest = groupList.get(position);
                dest.setChecked(!dest.getChecked());
                groupAdapter.notifyDataSetChanged();

                if (checkAllGroups){
                    checkAllGroups = false;
                }
                setAllItemsCheckedCurrentValue(checkAllGroups);
            }
        });
    }

    /**
     * Gathers checked entries from all three tabs in person, terminal, group order into a new list,
     * so an earlier press adds nothing. Entries count only when getChecked returns Boolean.TRUE.
     */
    private void filterCheckedItems() {
        checkedItems = new ArrayList<>();
        for (Destination dest : personList) {
            if (dest.getChecked() == Boolean.TRUE){
                checkedItems.add(dest);
            }
        }

        for (Destination dest : terminalList) {
            if (dest.getChecked() == Boolean.TRUE){
                checkedItems.add(dest);
            }
        }

        for (Destination dest : groupList) {
            if (dest.getChecked() == Boolean.TRUE){
                checkedItems.add(dest);
            }
        }
    }

    /**
     * Changes the box only when it differs from currentValue. A checked box with value false is
     * unchecked, an unchecked box with value true is checked, and matching states are left alone.
     * setChecked does not fire the box's click listener, so this never toggles a tab flag.
     */
    private void setAllItemsCheckedCurrentValue(boolean currentValue) {
        CheckBox chkAll = (CheckBox) getView().findViewById(R.id.chk_all_destinations);

        if (chkAll != null ) {
            if (chkAll.isChecked()  && currentValue){
                return;

            } else if (chkAll.isChecked() != true && currentValue == true){
                chkAll.setChecked(true);

            } else if (chkAll.isChecked() == true && currentValue == false) {
                chkAll.setChecked(false);
            }
        }
    }

    /**
     * Shows a tab's list only when it has at least one entry. A null or empty list leaves the
     * current display untouched, including which ListView is visible.
     */
    public void showResults(List<Destination> listDestinations, String destType){

        if (listDestinations == null) return;

        if (listDestinations != null && listDestinations.size() != 0) {
            setItemsVisibility(listDestinations, destType, false);
        }

    }

    /**
     * Shows the ListView for destType and hides the other two. For a non-null list, it makes that
     * list the tab's cached list and binds a fresh DestinationsAdapter to it, so later row clicks
     * and check-all act on the same objects the adapter shows. The list must be an ArrayList at
     * runtime or the cast throws ClassCastException. An unknown type shows the person list without
     * changing any adapter.
     */
    private void setItemsVisibility(List<Destination> list, String destType, boolean notifyDataSetChanged) {

        switch(destType){
            case "PERSON":

                lvTerminal.setVisibility(View.GONE);
                lvGroup.setVisibility(View.GONE);
                lvPerson.setVisibility(View.VISIBLE);
                if (list!=null) {
                    personList = list;
                    personAdapter = new DestinationsAdapter((ArrayList<Destination>) list, getActivity());
                    lvPerson.setAdapter(personAdapter);
                    personAdapter.notifyDataSetChanged();
                }
                break;

            case "TERMINAL":


                lvGroup.setVisibility(View.GONE);
                lvPerson.setVisibility(View.GONE);
                lvTerminal.setVisibility(View.VISIBLE);
                if (list!=null) {
                    terminalList = list;
                    terminalAdapter = new DestinationsAdapter((ArrayList<Destination>) list, getActivity());
                    lvTerminal.setAdapter(terminalAdapter);
                    terminalAdapter.notifyDataSetChanged();
                }
                break;

            case "GROUP":

                lvTerminal.setVisibility(View.GONE);
                lvPerson.setVisibility(View.GONE);
                lvGroup.setVisibility(View.VISIBLE);
                if (list!=null) {
                    groupList = list;
                    groupAdapter = new DestinationsAdapter((ArrayList<Destination>) list, getActivity());
                    lvGroup.setAdapter(groupAdapter);
                    groupAdapter.notifyDataSetChanged();
                }
                break;

            default:
                lvTerminal.setVisibility(View.GONE);
                lvGroup.setVisibility(View.GONE);
                lvPerson.setVisibility(View.VISIBLE);
                break;
        }

        createViewListeners();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (lastTab != null) {
            if(personList != null || terminalList != null || groupList != null) {
                switch (lastTab) {
                    case "PERSON":
                        setItemsVisibility(personList, lastTab, true);
                        break;

                    case "TERMINAL":
                        setItemsVisibility(terminalList, lastTab, true);
                        break;

                    case "GROUP":
                        setItemsVisibility(groupList, lastTab, true);
                        break;
                }

                createViewListeners();
            }
        }
    }


}
