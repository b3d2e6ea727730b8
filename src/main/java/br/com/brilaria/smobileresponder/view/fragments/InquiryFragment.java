/*
 * Runs searches for vehicles, people and arrested persons from one screen with three radio-button
 * tabs. onCreateView inflates one search form per tab. onCheckedChanged swaps the chosen form into
 * a FrameLayout, and onViewCreated triggers it once for the initially checked tab. A search-button
 * click builds the request that matches the checked tab and spinner choice, then hands it to
 * NetworkManager. showResults lists each result item through the public buildView, which calls the
 * private overload to build one name/value row per data entry.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.inquiry.InquiryItemData;
import br.com.brilaria.smobileresponder.dataContracts.inquiry.InquiryResult;
import br.com.brilaria.smobileresponder.dataContracts.inquiry.InquiryResultItem;
import br.com.brilaria.smobileresponder.manager.NetworkManager;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.requests.FindArrestedRequest;
import br.com.brilaria.smobileresponder.network.requests.FindPersonRequest;
import br.com.brilaria.smobileresponder.network.requests.FindVehicleRequest;
import br.com.brilaria.smobileresponder.resources.TemplatedListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the tab group and all three search buttons, and as the template factory
 * for result rows.
 */
@SuppressWarnings({"ConstantConditions", "unused", "UnusedParameters", "JavaDoc"})
public class InquiryFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, TemplatedListAdapter.ITemplateFactory<InquiryResultItem>, View.OnClickListener{

    // The three search forms, inflated once and kept for the fragment's life; only the current
    // tab's form is attached to the screen at any time.
    View inquiryVehicles, inquiryPeople, inquiryArresteds;

    // Each form is inflated with attachToRoot false, so it has no parent until a tab switch adds
    // it to the FrameLayout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_inquiry, container, false);
        inquiryVehicles = inflater.inflate(R.layout.view_inquiry_vehicle, container, false);
        inquiryPeople = inflater.inflate(R.layout.view_inquiry_person, container, false);
        inquiryArresteds = inflater.inflate(R.layout.view_inquiry_arrested, container, false);

        // All three forms use the same button ID, and the same fragment listener handles every one
        // of them.
        Button button = (Button) inquiryVehicles.findViewById(R.id.inquiry_search_button);
        button.setOnClickListener(this);

        button = (Button) inquiryPeople.findViewById(R.id.inquiry_search_button);
        button.setOnClickListener(this);

        button = (Button) inquiryArresteds.findViewById(R.id.inquiry_search_button);
        button.setOnClickListener(this);

        // Spinner position 0 is the name option and position 1 is the second option. onClick
        // depends on this order when it picks constructor arguments.
        List<String> spinnerData = new ArrayList<>();
        spinnerData.add(getString(R.string.inquiry_person_name));
        spinnerData.add(getString(R.string.inquiry_person_identification));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerData);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) inquiryPeople.findViewById(R.id.inquiry_label_spinner);
        spinner.setAdapter(spinnerAdapter);

        spinnerData = new ArrayList<>();
        spinnerData.add(getString(R.string.inquiry_arrested_name));
        spinnerData.add(getString(R.string.inquiry_arrested_nickname));
        spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerData);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = (Spinner) inquiryArresteds.findViewById(R.id.inquiry_label_spinner);
        spinner.setAdapter(spinnerAdapter);
        return contentView;
    }

    // getView() is set by now, so calling onCheckedChanged directly shows the form for the
    // initially checked tab.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.inquiry_tabhost);
        radioGroup.setOnCheckedChangeListener(this);
        onCheckedChanged(radioGroup, radioGroup.getCheckedRadioButtonId());
    }

    // An ID not matching the three tabs, such as -1 when no button is checked, returns and leaves
    // the content unchanged.
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View content;
        switch (checkedId){
            case R.id.inquiry_tab_arrested:
                content = inquiryArresteds;
                break;
            case R.id.inquiry_tab_person:
                content = inquiryPeople;
                break;
            case R.id.inquiry_tab_vehicle:
                content = inquiryVehicles;
                break;
            default:
                return;
        }

        FrameLayout frm = (FrameLayout) (getView().findViewById(R.id.inquiry_content));
        // Removing the previous form first is needed because each form view is reused, and a view
        // that already has a parent cannot be added again.
        frm.removeAllViews();
        frm.addView(content);
    }

    // Builds one result card with one data row per InquiryItemData. A null item gives an empty
    // card.
    @Override
    public View buildView(LayoutInflater inflater, InquiryResultItem entity, View view, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.view_inquiry_resultitem, container, false);
        LinearLayout layout;

        if (entity == null) {
            return contentView;
        }

        layout = contentView.findViewById(R.id.view_inquiry_result_data);

        List<InquiryItemData> dataItems = entity.getData();
        if (dataItems != null) {
            int size = dataItems.size();
            for (int i = 0; i < size; i++) {
                // The call resolves to the private overload because the argument's static type is
                // InquiryItemData. Null is passed as the container, so the row's root layout
                // attributes are not applied.
                layout.addView(buildView(inflater, dataItems.get(i), null, null));
            }
        }

        contentView.findViewById(R.id.view_inquiry_result_border).requestLayout();
        return contentView;
    }

    /**
     * Cria uma nova view para ser adicionada na listagem de dados por categoria dos itens
     */
    private View buildView(LayoutInflater inflater, InquiryItemData entity, View view, ViewGroup container) {
        // Tries the value as an image first. If it decodes, the image is shown and the text
        // hidden; otherwise the text is shown and the image hidden.
        View itemView = inflater.inflate(R.layout.view_inquiry_itemdata, container, false);
        if (entity == null) {
            return itemView;
        }
        TextView textView = (TextView) itemView.findViewById(R.id.view_inquiry_result_item_name);
        textView.setText(entity.getName());
        // Only the exact pair of name "Mandado Aberto: " and value "Sim" turns the label red; the
        // value text is turned red under the same test further down.
        if (entity.getName().equals("Mandado Aberto: ") && entity.getValue().equals("Sim")) {
            textView.setTextColor(Color.parseColor("#FF0000"));
        }

        // Returns null when the value cannot be decoded as Base64 image data, which sends the row
        // to the text branch.
        Bitmap originalImage = this.getBase64EncodedImage(entity.getValue());
        if (originalImage != null) {
            ImageView imgView = (ImageView) itemView.findViewById(R.id.view_inquiry_result_item_image);
            imgView.setVisibility(View.VISIBLE);
            // Caps the image width at 450 pixels. For example, an 800-pixel-wide image gets width
            // 450, while a 300-pixel one keeps 300.
            imgView.getLayoutParams().width = originalImage.getWidth() < 450 ? originalImage.getWidth() : 450;
            imgView.setImageBitmap(originalImage);
            imgView.requestLayout();
            // INVISIBLE keeps the hidden view's space in the layout, unlike GONE.
            itemView.findViewById(R.id.view_inquiry_result_item_value).setVisibility(View.INVISIBLE);
        } else {
            itemView.findViewById(R.id.view_inquiry_result_item_value).setVisibility(View.VISIBLE);
            textView = (TextView) itemView.findViewById(R.id.view_inquiry_result_item_value);
            textView.setText(entity.getValue());
            if (entity.getName().equals("Mandado Aberto: ") && entity.getValue().equals("Sim")) {
                textView.setTextColor(Color.parseColor("#FF0000"));
            }
            itemView.findViewById(R.id.view_inquiry_result_item_image).setVisibility(View.INVISIBLE);
        }

        return itemView;
    }

    /**
     * Exibe os resultados da comunicação com o servidor de consultas
     */
    public void showResults(InquiryResult result){
        // Starts from the "no results" state. The results list is shown only when the result
        // object and its item list are both non-null and non-empty.
        getView().findViewById(R.id.inquiry_noResults).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.inquiry_results).setVisibility(View.GONE);

        if (result == null) {
            return;
        }

        List<InquiryResultItem> items = result.getResults();
        if (items == null || items.size() == 0){
            return;
        }

        getView().findViewById(R.id.inquiry_noResults).setVisibility(View.GONE);
        getView().findViewById(R.id.inquiry_results).setVisibility(View.VISIBLE);

        // The fragment is the template factory, so each list item is built by the public buildView
        // above.
        TemplatedListAdapter<InquiryResultItem> adapter = new TemplatedListAdapter<>(getActivity(), items, this);

        ListView listView = (ListView) getView().findViewById(R.id.inquiry_results);
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    // Handles the search button of whichever form is currently attached.
    @Override
    public void onClick(View v) {
        hideKeyboard();

        // The three forms share this field ID, but only the attached form is in the view tree, so
        // the lookup finds the current tab's field.
        String searchContent =  ((EditText)getView().findViewById(R.id.inquiry_search_content)).getText().toString();

        JsonRequestBase request;

        RadioGroup inquiryTypeGroup = (RadioGroup) getView().findViewById(R.id.inquiry_tabhost);
        Spinner spi;
        // The request type follows the checked tab; if no tab is checked, nothing is sent.
        switch (inquiryTypeGroup.getCheckedRadioButtonId()) {
            case R.id.inquiry_tab_vehicle:
                request = new FindVehicleRequest(searchContent);
                break;

            case R.id.inquiry_tab_arrested:
                spi = (Spinner) getView().findViewById(R.id.inquiry_label_spinner);
                // Position 1 puts the text in the second constructor argument and position 0 puts
                // it in the first. For example, choosing the nickname option calls
                // FindArrestedRequest(null, text).
                if (spi.getSelectedItemPosition() == 1) {
                    request = new FindArrestedRequest(null, searchContent);
                } else {
                    request = new FindArrestedRequest(searchContent, null);
                }
                break;

            case R.id.inquiry_tab_person:
                spi = (Spinner)getView().findViewById(R.id.inquiry_label_spinner);
                // Same rule as the arrested tab: choosing the identification option calls
                // FindPersonRequest(null, text).
                if (spi.getSelectedItemPosition() == 1) {
                    request = new FindPersonRequest(null, searchContent);
                } else {
                    request =  new FindPersonRequest(searchContent, null);
                }
                break;

            default:
                return;
        }

        // Only sends the request; nothing in this method reads the response.
        NetworkManager.sendRequest(request);
    }

    // Any exception is caught and ignored, for example when no view has focus and
    // getCurrentFocus() returns null, so the search still goes ahead.
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    // Returns null when decoding throws or when the decoded bytes are not an image BitmapFactory
    // can read.
    private Bitmap getBase64EncodedImage(String imageData){
        try {
            byte[] decodedString = Base64.decode(imageData.getBytes(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        catch (Exception e){
            return null;
        }
    }
}
