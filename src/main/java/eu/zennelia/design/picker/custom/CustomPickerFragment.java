/*
 * Shows a list of CustomItem entries in a dialog and reports the tapped entry to the host
 * activity. newInstance packs the title, items, request code and a radio-button flag into the
 * arguments. onCreateView unpacks them, sizes the dialog window from dimension resources and binds
 * the list to a CustomListAdapter whose row layout the flag chooses. A tap passes the request code
 * with the item's code and name to the host if it implements OnCustomItemSetListener, then
 * dismisses, so one host can tell several pickers apart by request code.
 */
package eu.zennelia.design.picker.custom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * picker dialog
 */
public class CustomPickerFragment extends DialogFragment {

    private static final String LOG_TAG = CustomPickerFragment.class.getSimpleName();

    private static final String DATA_LIST_KEY = "DataListPickerFragment";
    private static final String REQUEST_CODE_KEY = "RequestCodePickerFragment";
    private static final String RADIO_TYPE_KEY = "RadioTypePickerFragment";

    /**
     * Filled in by onCreateView; customItemList is kept if the same instance builds its view
     * again.
     */
    private ListView customItemListView = null;
    private CustomListAdapter adapter = null;
    private List<CustomItem> customItemList = null;
    private int requestCode = 0;
    private boolean showRadioButton = true;


    public CustomPickerFragment() {
    }

    /**
     * data must be an ArrayList, because it is cast to one to be stored as Serializable; any other
     * List implementation throws ClassCastException here.
     */
    public static CustomPickerFragment newInstance(String title, List<CustomItem> data, int requestCode, boolean showRadioButton) {
        CustomPickerFragment f = new CustomPickerFragment();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        args.putInt(REQUEST_CODE_KEY, requestCode);
        args.putBoolean(RADIO_TYPE_KEY, showRadioButton);
        args.putSerializable(DATA_LIST_KEY, (ArrayList<CustomItem>) data);
        f.setArguments(args);
        return f;
    }

    public static CustomPickerFragment newInstance(String title, List<CustomItem> data, int requestCode) {
        return newInstance(title, data, requestCode, true);
    }

    public ListView getCustomItemListView() {
        return customItemListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_picker, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String dialogTitle = bundle.getString("dialogTitle");
            requestCode = bundle.getInt(REQUEST_CODE_KEY, 0);
            // getBoolean defaults to false when the key is absent, while the field starts as true;
            // newInstance always sets the key, so this only matters for arguments built another
            // way.
            showRadioButton = bundle.getBoolean(RADIO_TYPE_KEY);
            // getDialog() is dereferenced here and below, so the fragment must be shown as a
            // dialog, not embedded in a layout.
            getDialog().setTitle(dialogTitle);
            // Screen size specific dialog
            int dialogWidth = getResources().getDimensionPixelSize(R.dimen.custom_dialog_width);
            int dialogHeight = getResources().getDimensionPixelSize(R.dimen.custom_dialog_height);
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

            // Read from the arguments only while still null, so a list this instance already holds
            // is reused rather than replaced.
            if (customItemList == null) {
                customItemList = (ArrayList<CustomItem>) getArguments().getSerializable(DATA_LIST_KEY);
            }
        }
        customItemListView = view.findViewById(R.id.custom_picker_listview);
        // The adapter gets the same list the click handler indexes into, so a click position maps
        // to the entry shown in that row.
        adapter = new CustomListAdapter(getActivity(),
                (showRadioButton ? R.layout.custom_picker_row_with_radio : R.layout.custom_picker_row_without_radio),
                customItemList);
        customItemListView.setAdapter(adapter);
        customItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ALog.d(LOG_TAG, "setOnItemClickListener");

                CustomItem dataItem = customItemList.get(position);

                FragmentActivity hostActivity = getActivity();
                if (hostActivity instanceof OnCustomItemSetListener) {
                    OnCustomItemSetListener clickListener = (OnCustomItemSetListener) hostActivity;
                    clickListener.onCustomItemSet(requestCode, dataItem.getCode(), dataItem.getName());
                }
                // Dismisses on every tap, whether or not the host listens for the result.
                dismiss();
            }
        });
        return view;
    }

    public interface OnCustomItemSetListener {
        void onCustomItemSet(int requestCode, String itemCode, String itemName);
    }

}
