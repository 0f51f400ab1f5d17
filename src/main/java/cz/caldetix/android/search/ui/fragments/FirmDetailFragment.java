/*
 * Shows one firm's details as a list. onCreate reads the firm id and name from the arguments, sets
 * the action bar title and starts FirmLoadTask, which fetches the firm from SearchService off the
 * UI thread. When the task returns, the firm is stored in the shared field, wrapped in
 * DetailAdapter and added to History. DetailAdapter picks one of six row layouts per field type
 * and fills in caption, value and action icon; logo rows download their image with
 * DownloadImageTask. Clicks on phone, e-mail, web and address rows launch dial, mail, browser or
 * map intents, and the save menu item writes the firm into the device contacts.
 */
package cz.caldetix.android.search.ui.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.data.Field;
import cz.caldetix.android.search.data.Field.AddressField;
import cz.caldetix.android.search.data.Field.InfoField;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.data.History;
import cz.caldetix.android.search.service.SearchService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class FirmDetailFragment extends ListFragment {

    private static final String TAG = "DetailFragment";
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_FIRM_ID = "firm_id";
    /**
     * Used only for the action bar title; the firm itself is looked up by ARG_FIRM_ID.
     */
    public static final String ARG_FIRM_NAME = "firm_name";
    /**
     * Set by FirmLoadTask.onPostExecute and null until then, which is why the save action checks
     * it before use.
     */
    private Firm firm;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FirmDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        // Without an id there is nothing to load, so the fragment throws instead of showing an
        // empty list.
        if (getArguments().containsKey(ARG_FIRM_ID)) {
            long firm_id = getArguments().getLong(ARG_FIRM_ID);
            String firm_name = getArguments().getString(ARG_FIRM_NAME);
            
            // The cast requires the host to be an ActionBarActivity; any other activity makes it
            // throw ClassCastException.
            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(firm_name);
            
            FirmLoadTask task = new FirmLoadTask();
            // The firm loads asynchronously, so the list has no adapter until onPostExecute sets
            // one.
            task.execute(firm_id);
        }
        else {
            throw new IllegalArgumentException("Firm id not given");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_firm_detail, container, false);

        return rootView;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions map one-to-one onto firm.getFields(), the same list DetailAdapter draws
        // from.
        Field field = firm.getFields().get(position);

        // Only phone, e-mail, web and address fields react to a click; other types do nothing.
        switch (field.type) {
        case Field.PHONE:
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The field text goes straight into a tel: URI. ACTION_DIAL only fills in the
                // dialer and does not place the call.
                callIntent.setData(Uri.parse(String.format("tel:%s", field.toString())));
                // The chooser lets the user pick the dialer app. Failures to start it, such as no
                // app handling the intent, land in the catch below and show a toast.
                getActivity().startActivity(Intent.createChooser(callIntent, getActivity().getText(R.string.dial)));
            }
            catch (Exception e) {
                Log.e(TAG, "Dial error", e);
                Toast.makeText(getActivity(), R.string.dial_error, Toast.LENGTH_SHORT).show();
            }

            break;
        case Field.E_MAIL:
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The mailto: URI carries the address as the recipient, and ACTION_SENDTO limits
                // the chooser to apps that send messages.
                emailIntent.setData(Uri.parse(String.format("mailto:%s", field.toString())));
                getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getText(R.string.send_e_mail)));
            }
            catch (Exception e) {
                Log.e(TAG, "Email error", e);
                Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
            }
            
            break;
        case Field.WEB:
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                String address = field.toString();
                if (!address.startsWith("http://") && !address.startsWith("https://")) {
                    address = String.format("http://%s", address);
                }
                webIntent.setData(Uri.parse(address));
                getActivity().startActivity(webIntent);
            }
            catch (Exception e) {
                Log.e(TAG, " Web error", e);
                Toast.makeText(getActivity(), R.string.web_error, Toast.LENGTH_SHORT).show();
            }
            
            break;
        case Field.ADDRESS:
            AddressField af = (AddressField) field;
            // Non-searchable addresses ignore the click, matching setItemViewAction, which only
            // shows the place icon for searchable ones.
            if (af.isSearchable()) {
                try {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    // A geo:0,0 URI with a q parameter asks a map app to search for the text.
                    // Uri.encode escapes the spaces and commas of the address so they survive as
                    // one query value.
                    mapIntent.setData(Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(af.address))));
                    getActivity().startActivity(mapIntent);
                }
                catch (Exception e) {
                    Log.e(TAG, "Address search error", e);
                    Toast.makeText(getActivity(), R.string.address_error, Toast.LENGTH_SHORT).show();
                }
            }
            
            break;
        }
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        inflater.inflate(R.menu.firm_detail, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        switch (item.getItemId()) {
        case R.id.save:
            // there is nothing to save until the firm is loaded
            if (firm != null) {
                saveContact(this.firm);
            }
            // The event counts as handled even when the firm is not loaded yet, so it is not
            // passed on.
            ret = true;
            break;
        }
        
        return ret;
    }
    
    private void saveContact(Firm firm) {
        Log.i(TAG, "Saving firm");
        // Firm builds the batch of contact operations. The result of the first operation is used
        // below as the new contact's URI.
        ArrayList<ContentProviderOperation> contact = firm.getAsContact();
        
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            // Any failure, including a missing permission, is shown as the exception message in a
            // toast.
            ContentProviderResult[] cres = resolver.applyBatch(ContactsContract.AUTHORITY, contact);

            Uri contactUri = cres[0].uri;
            
            Intent editIntent = new Intent(Intent.ACTION_EDIT);
            editIntent.setData(contactUri);
            Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
            // Opens the saved contact in the system editor so the user can review it.
            getActivity().startActivity(editIntent);
        }
        catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Adapter over firm.getFields(). getItemViewType classifies each field, getItemView inflates
     * the matching layout, and getView fills it in three passes: title, content and action.
     */
    private static class DetailAdapter extends BaseAdapter {
        /**
         * These are the type ids returned by getItemViewType. They must stay within 0 to 5,
         * because getViewTypeCount returns 6.
         */
        private static final int VIEW_TEXT_FIELD = 0;
        private static final int VIEW_BUTTON_FIELD = 1;
        private static final int VIEW_INFO_FIELD = 2;
        private static final int VIEW_ADDRESS_FIELD = 3;
        private static final int VIEW_TEXT_FIELD_SMALL = 4;
        private static final int VIEW_LOGO_FIELD = 5;

        private final Context context;
        private Firm firm;
        
        public DetailAdapter(Context context, Firm firm) {
            this.context = context;
            this.firm = firm;
        }

        @Override
        public int getCount() {
            return firm.getFields().size();
        }

        @Override
        public Object getItem(int position) {
            return firm.getFields().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change if the field list changes.
            return position;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Any other type, such as fax or region, uses plain text.
            Field f = firm.getFields().get(position);
            switch (f.type) {
            case Field.IC:
            case Field.DIC:
            case Field.BUSSINESS:
                return VIEW_TEXT_FIELD_SMALL;
            case Field.PHONE:
            case Field.E_MAIL:
                return VIEW_BUTTON_FIELD;
            case Field.WEB:
                return VIEW_BUTTON_FIELD;
            case Field.ADDRESS:
                return VIEW_ADDRESS_FIELD;
            case Field.INFO:
                return VIEW_INFO_FIELD;
            case Field.LOGO:
                return VIEW_LOGO_FIELD;
            }
            
            return VIEW_TEXT_FIELD;
        }
        
        @Override
        public int getViewTypeCount() {
            // Must match the number of VIEW_ constants, since ListView requires every returned
            // type to be below this count.
            return 6;
        }
        
        /**
         * Inflates with a null parent, so the XML root's layout params are not applied; the
         * ListView supplies its own when the row is added.
         */
        public View getItemView(int position) {
            View ret = null;
            
            switch (getItemViewType(position)) {
            case VIEW_TEXT_FIELD:
                ret = LayoutInflater.from(context).inflate(R.layout.list_text_field, null);
                break;
            case VIEW_TEXT_FIELD_SMALL:
                ret = LayoutInflater.from(context).inflate(R.layout.list_text_field_small, null);
                break;
            case VIEW_BUTTON_FIELD:
                ret = LayoutInflater.from(context).inflate(R.layout.list_button_field, null);
                break;
            case VIEW_INFO_FIELD:
                ret = LayoutInflater.from(context).inflate(R.layout.list_info_field, null);
                break;
            case VIEW_ADDRESS_FIELD:
                ret = LayoutInflater.from(context).inflate(R.layout.list_address_field, null);
                break;
            case VIEW_LOGO_FIELD:
                ret = LayoutInflater.from(context).inflate(R.layout.list_logo_field, null);
                break;
            }
            
            return ret;
        }
        
        /**
         * Sets the caption in text1. Logo and info fields have no case here, so their views are
         * not touched.
         */
        private View setItemViewTitle(View view, Field field) {
            switch (field.type) {
            case Field.PHONE:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.phone);
                break;
            case Field.E_MAIL:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.e_mail);
                break;
            case Field.FAX:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.fax);
                break;
            case Field.WEB:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.web);
                break;
            case Field.ADDRESS:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.address);
                break;
            case Field.IC:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.ic);
                break;
            case Field.DIC:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.dic);
                break;
            case Field.REGION:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.region);
                break;
            case Field.DISTRICT:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.district);
                break;
            case Field.BUSSINESS:
                ((TextView) view.findViewById(R.id.text1)).setText(R.string.bussiness);
                break;
            }

            return view;
        }
        
        /**
         * Fills the value views according to field type. Types without a case here, such as REGION
         * and DISTRICT, leave the value view as it already is.
         */
        private View setItemViewContent(View view, Field field) {
            switch (field.type) {
            case Field.LOGO:
                // The image loads asynchronously, and the task sets the bitmap on this ImageView
                // when the download finishes.
                new DownloadImageTask((ImageView) view.findViewById(R.id.logo)).execute(field.toString());
                break;
            case Field.PHONE:
            case Field.E_MAIL:
            case Field.FAX:
            case Field.IC:
            case Field.DIC:
            case Field.BUSSINESS:
                ((TextView) view.findViewById(R.id.text2)).setText(field.toString().trim());
                break;
            case Field.WEB:
                // Web addresses abbreviate
                if (field.toString().startsWith("http://")) {
                    ((TextView) view.findViewById(R.id.text2)).setText(field.toString().substring(7));
                }
                else {
                    ((TextView) view.findViewById(R.id.text2)).setText(field.toString());
                }

                break;
            case Field.ADDRESS:
                AddressField addressField = (AddressField) field;
                TextView addressView = (TextView) view.findViewById(R.id.text2);
                TextView regionView = (TextView) view.findViewById(R.id.text3);
                TextView districtView = (TextView) view.findViewById(R.id.text4);
                
                // Each part is set VISIBLE explicitly because a recycled row may have hidden it
                // for an earlier field. INVISIBLE, unlike GONE, keeps the space, so the other
                // lines stay in place.
                if (addressView != null && addressField.address != null) {
                    addressView.setVisibility(View.VISIBLE);
                    addressView.setText(addressField.address);
                }
                else {
                    // Hide address panel
                    addressView.setVisibility(View.INVISIBLE);
                }
                // region and district are string resource ids, and 0 means absent.
                if (regionView != null && addressField.region != 0) {
                    regionView.setVisibility(View.VISIBLE);
                    // setText(int) treats region as a string resource id and shows that resource's
                    // text.
                    regionView.setText(addressField.region);
                }
                else {
                    // Hide region panel
                    regionView.setVisibility(View.INVISIBLE);
                }
                if (districtView != null && addressField.district != 0) {
                    districtView.setVisibility(View.VISIBLE);
                    districtView.setText(addressField.district);
                }
                else {
                    // Hide district panel
                    districtView.setVisibility(View.INVISIBLE);
                }
                break;
            case Field.INFO:
                InfoField infoField = (InfoField) field;
                TextView icField = (TextView) view.findViewById(R.id.text2);
                TextView dicField = (TextView) view.findViewById(R.id.text3);
                
                // A missing ic or dic leaves an invisible view that still takes its space. The
                // visible branch undoes that for recycled rows.
                if (infoField.ic != null) {
                    icField.setVisibility(View.VISIBLE);
                    icField.setText(infoField.ic);
                }
                else {
                    // Hide IC panel
                    icField.setVisibility(View.INVISIBLE);
                }

                if (infoField.dic != null) {
                    dicField.setVisibility(View.VISIBLE);
                    dicField.setText(infoField.dic);
                }
                else {
                    // Hide DIC panel
                    dicField.setVisibility(View.INVISIBLE);
                }

                break;
            }
            
            return view;
        }
        
        /**
         * Sets the action icon only when the layout has a button view. Other types, and
         * non-searchable addresses, keep whatever drawable the view already has.
         */
        private View setItemViewAction(View view, Field field) {
            ImageView button = (ImageView) view.findViewById(R.id.button);
            if (button != null) {
                switch (field.type) {
                case Field.PHONE:
                    button.setImageResource(R.drawable.ic_action_call);
                    break;
                case Field.E_MAIL:
                    button.setImageResource(R.drawable.ic_action_email);
                    break;
                case Field.WEB:
                    button.setImageResource(R.drawable.ic_action_web_site);
                    break;
                case Field.ADDRESS:
                    if (((AddressField) field).isSearchable()) {
                        button.setImageResource(R.drawable.ic_action_place);
                    }
                    
                    break;
                }
            }
            
            return view;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // ListView hands back only views of the same item type, so a non-null view already has
            // the layout for this field.
            Field field = firm.getFields().get(position);
            
            if (view == null) {
                view = getItemView(position);
            }
            
            // All three passes run on every bind, new or recycled, so each pass has to overwrite
            // what an earlier field left in the view.
            setItemViewTitle(view, field);
            setItemViewContent(view, field);
            setItemViewAction(view, field);
            
            return view;
        }
    }
    
    /**
     * Fetches the firm by id off the UI thread, then binds it and records it in history on the UI
     * thread.
     */
    private class FirmLoadTask extends AsyncTask<Long, Void, Firm> {

        @Override
        protected Firm doInBackground(Long... ids) {
            Firm firm = null;
            
            try {
                // Any exception here is logged and the task returns null.
                firm = SearchService.getInstance().get(ids[0]);
            }
            catch(Exception e) {
                Log.e(TAG, "Cannot show detail", e);
            }
            
            return firm;
        }

        @Override
        protected void onPostExecute(Firm firm) {
            // A null activity means the fragment is detached, and the steps below need the
            // activity.
            if (getActivity() == null) {
                // the screen is gone; a new one loads the firm again
                return;
            }
            try {
                FirmDetailFragment.this.firm = firm;
                // The application context is used so the adapter does not keep a reference to the
                // activity.
                setListAdapter(new DetailAdapter(getActivity().getApplicationContext(), firm));

                // Save latest for history
                History history = new History(getActivity());
                // History stores the viewed firm, and SearchFormFragment reads it back with
                // loadArray() to list recent firms.
                history.add(firm);
            }
            catch (Exception e) {
                Log.e(TAG, "Error fething data", e);
                Toast.makeText(getActivity(), R.string.detail_fetch_error, Toast.LENGTH_LONG).show();
                // On failure, a toast is shown and the host activity is closed.
                getActivity().finish();
            }
        }
    }
    
    /**
     * A static class holds no reference to the fragment, only the target ImageView.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                // The stream is decoded into a Bitmap. decodeStream returns null for data it
                // cannot decode, and any exception also leaves logo null, so onPostExecute then
                // clears the image.
                InputStream in = new URL(urldisplay).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logo;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
