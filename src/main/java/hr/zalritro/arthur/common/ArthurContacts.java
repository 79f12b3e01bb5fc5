/*
 * Gathers contacts that have a home or work postal address from the Android contacts provider and
 * exposes them as JSON strings. collect() checks the READ_CONTACTS permission, and then a one-shot
 * worker thread reads postal rows, groups them per contact, attaches phone numbers from a second
 * query and hands the list to postResult. The collecting status moves from IDLE to IN_PROGRESS and
 * back to IDLE, or to FORBIDDEN when permission is refused, so callers poll status() before
 * reading getContacts(). A content observer registered on the first collection raises a change
 * flag that changed() returns and clears.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import hr.zalritro.arthur.common.utils.PermissionHelper;

import util.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ArthurContacts {
    /**
     * Roles: HOME is 0, WORK is 1 and OTHER is 2; the collector keeps only roles below OTHER, and
     * appendWorkTag tests for 1.
     */
    private static final int WORK = 1;
    private static final int OTHER = 2;
    private static final int HOME = 0;
    private ContactsObserver mObserver;
    /**
     * Set by the content observer and cleared when changed() reads it.
     */
    private boolean mChanged;
    /**
     * Last successful result; postResult replaces it as a whole, and a failed collection leaves it
     * untouched.
     */
    private final ArrayList<String> mContacts = new ArrayList<>();
    private final Context mContext;

    // collecting status values reported by status()
    private static final int IN_PROGRESS = 0;
    private static final int IDLE = 1;
    private static final int FORBIDDEN = 2;
    /**
     * Starting at IDLE lets the first collect() call proceed.
     */
    private int mCollectingStatus = IDLE; // start checking

    private static class PostalAddress {
        int type;
        String neighborhood,postcode,city,state,country,phone,street;
        String address;

        /**
         * phone starts empty and is filled later by ContactEntry.assignPhone.
         */
        PostalAddress(int type, Cursor cur) {
            this.type = type;
            this.phone = "";
            address = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            street = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            neighborhood = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
            postcode = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
            city = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
            state = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
            country = readColumn(cur, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
        }

        /**
         * Marks work addresses in the list with a tag.
         *
         * @param item contact name for display
         * @param role addres type
         * @return item with added tag if applicable
         */
        private String appendWorkTag(String item, int role)
        {
            if (role == 1)
                return item + " #contact-work";
            return item;
        }

        /**
         * A missing column and a null value both read as an empty string, so every JSON field is a
         * string.
         */
        private String readColumn(Cursor cur, String column) {
            int index = cur.getColumnIndex(column);
            if (index < 0)
                return "";
            String value;
            value = cur.getString(index);
            return value != null ? value : "";
        }

        /**
         * The name gets the #contact-work suffix for work addresses; the method returns null if
         * building the JSON fails, and the caller drops nulls.
         */
        String toJson(String name) {
            String str = null;

            try {
                JSONObject obj = new JSONObject();
                name = appendWorkTag(name, type);
                obj.put("name", name);
                obj.put("address", address);
                obj.put("addr_street", street);
                obj.put("addr_neighborhood", neighborhood);
                obj.put("addr_city", city);
                obj.put("addr_postcode", postcode);
                obj.put("addr_country", country);
                obj.put("addr_state", state);
                obj.put("phone", phone);
                str = obj.toString();
            } catch (JSONException e) {
                DiagnosticLog.info(this, "Contact.toJson() failed", e);
            }
            return str;
        }
    }

    /**
     * One contact with its home and work addresses, keyed by contact id in the map built during
     * collection.
     */
    private static class ContactEntry {
        final String displayName;
        final List<PostalAddress> addresses;

        ContactEntry(String displayName)
        {
            this.displayName = displayName;
            addresses = new ArrayList<>();
        }

        public void addAddress(PostalAddress address) {
            this.addresses.add(address);
        }

        /**
         * Sets the number on each address of the same role: a non-mobile number only fills an
         * empty phone, while a mobile number always overwrites. Example: home 111 and then mobile
         * 222 both map to HOME and end as 222; mobile 222 and then home 111 keeps 222. Numbers
         * with the OTHER role are dropped.
         */
        void assignPhone(int type, String phoneNumber, boolean isMobile)
        {
            if (type == OTHER)
                return;

            for (PostalAddress address : addresses) {
                // some contacts have more than one phone of the same type, so assign the mobile one
                if (address.type == type && (address.phone.isEmpty() || isMobile)) {
                    address.phone = phoneNumber;
                }
            }
        }

    }


    /**
     * Convert type returned by Android OS to simple int
     * @param ad type code
     * @return type recognized by Arthur
     */
    private int fromAddressType(int ad) {
        if (ad == CommonDataKinds.StructuredPostal.TYPE_HOME)
            return HOME;
        if (ad == CommonDataKinds.StructuredPostal.TYPE_WORK)
            return WORK;
        return OTHER;
    }

    /**
     * Mobile counts as home and work mobile counts as work, so these numbers can attach to the
     * matching addresses.
     */
    private int fromPhoneType(int phoneType)
    {
        if (phoneType == CommonDataKinds.Phone.TYPE_HOME || phoneType == CommonDataKinds.Phone.TYPE_MOBILE)
            return HOME;
        if (phoneType == CommonDataKinds.Phone.TYPE_WORK || phoneType == CommonDataKinds.Phone.TYPE_WORK_MOBILE)
            return WORK;
        return OTHER;
    }

    private boolean isMobileType(int phoneType)
    {
	    return phoneType == CommonDataKinds.Phone.TYPE_MOBILE || phoneType == CommonDataKinds.Phone.TYPE_WORK_MOBILE;
    }

    /**
     * Runs on the main-looper handler given in doStartCollecting and only raises the change flag;
     * it does not start a new collection.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DiagnosticLog.debug(ArthurContacts.this, "Contacts changed");
            super.onChange(selfChange);
            setChanged(true);
        }

    }

    @SuppressLint("Range")
    private boolean isSkype(long id, Cursor cur, Set<Long> writeOff, Map<Long, ContactEntry> contacts)
    {
        // A row from the account type tested here puts its contact id on the skip set and removes
        // any entry already built for it, so rows seen earlier for that contact are dropped as
        // well.
        final int indexAccountTypeData = cur.getColumnIndex(ContactsContract.Contacts.Entity.ACCOUNT_TYPE_AND_DATA_SET);
        if (TextUtils.equals(cur.getString(indexAccountTypeData), "com.skype.contacts.sync")) {
            writeOff.add(Long.valueOf(id));
            contacts.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Collect contacts with their addresses.
     * Only home and work addresses are kept; Skype-synced contacts are skipped.
     *
     * @param cur Contacts data cursor
     * @return map of contacts that have some address
     */
    @SuppressLint("Range")
    private Map<Long, ContactEntry> contactsWithAddress(Cursor cur)
    {
        // Precondition: the cursor is already on its first row, because the do-while reads before
        // moving. Rows are grouped by CONTACT_ID, and the display name comes from the first kept
        // row for each id.
        Map<Long, ContactEntry> contacts = new HashMap<>();
        Set<Long> writeOff = new HashSet<>(); // skipped contacts

        do {
            long id = cur.getLong(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            if (writeOff.contains(id))
                continue;
            if (isSkype(id, cur, writeOff, contacts))
                continue;
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            int colAddrType = cur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
            int addrType = cur.getInt(colAddrType);

            int role = fromAddressType(addrType);
            // Home and work addresses are kept; other types add nothing, so a contact with only
            // such addresses never enters the map.
            if (role < OTHER) {
                ContactEntry contact = contacts.get(id);
                if (contact == null) {
                    contact = new ContactEntry(name);
                    contacts.put(id, contact);
                }

                contact.addAddress(new PostalAddress(role, cur));
            }
        } while (cur.moveToNext());
        return contacts;
    }

    public ArthurContacts(Context context) {
        mContext = context;
    }

    private void doInBackground() {
        try {
            DiagnosticLog.debug("CollectContacts", "*** doInBackground started");
            ContentResolver cr = mContext.getContentResolver();
            // Only postal rows that have a formatted address are queried.
            final Cursor cur = cr.query(StructuredPostal.CONTENT_URI, null, StructuredPostal.FORMATTED_ADDRESS + " is not null", null, null);

            // A null cursor is reported as a failure, which keeps the earlier contacts.
            if (cur == null) {
                BackgroundExecutor.post(() -> postResult(null));
                return;
            }

            try {
                List<String> elements;
                if (cur.moveToFirst()) {
                    Map<Long, ContactEntry> contacts = contactsWithAddress(cur);

                    // Every phone row is read and matched to contacts by id in assignPhoneNumbers;
                    // ids missing from the map are skipped.
                    Cursor phoneCurs = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
                            null, null, null);

                    // Returning here still closes the postal cursor through the outer finally.
                    if (phoneCurs == null) {
                        BackgroundExecutor.post(() -> postResult(null));
                        return;
                    }

                    try {
                        assignPhoneNumbers(contacts, phoneCurs);
                    } finally {
                        phoneCurs.close();
                    }

                    // Each address becomes one element, so a contact with both a home and a work
                    // address yields two JSON strings with the same name.
                    elements = contacts.values().stream().
                            flatMap(contact -> contact.addresses.stream()
                                    .filter(a -> !a.address.isEmpty()) // only counts if it has address, so we drop ones without it
                                    .map(a -> a.toJson(contact.displayName))
                                    .filter(Objects::nonNull))
                            .collect(Collectors.toList());

                    DiagnosticLog.debug("CollectContacts", "*** doInBackground done, num contacts " + elements.size());
                } else {
                    // No contact has an address: an empty result, which also ends IN_PROGRESS.
                    DiagnosticLog.debug("CollectContacts", "*** move to first failed");
                    elements = new ArrayList<>();
                }
                // The list reaches postResult through BackgroundExecutor.post instead of being
                // applied on this worker thread.
                BackgroundExecutor.post(() -> postResult(elements));
            } finally {
                cur.close();
            }

        } catch (Throwable e) {
            // Any error, unchecked ones from cursor access included, ends as a null result, which
            // still returns the status to IDLE.
            DiagnosticLog.info("CollectContacts", e.toString(), e);
            BackgroundExecutor.post(() -> postResult(null)); // report failure, previous contacts are kept
        }
    }

    @SuppressLint("Range")
    private void assignPhoneNumbers(Map<Long, ContactEntry> contacts, Cursor phoneCurs)
    {
        // An empty phone cursor leaves every address phone empty; numbers come from
        // NORMALIZED_NUMBER, and null or empty ones are ignored.
        if (phoneCurs.moveToFirst()) {
            do {
                int idx = phoneCurs.getColumnIndex(Phone.CONTACT_ID);
                long contactId = phoneCurs.getLong(idx);
                ContactEntry contact = contacts.get(contactId);
                if (contact != null) {
                    int type = phoneCurs.getInt(phoneCurs.getColumnIndex(Phone.TYPE));
                    int role = fromPhoneType(type);
                    String phoneNo = phoneCurs.getString(phoneCurs.getColumnIndex(Phone.NORMALIZED_NUMBER));
                    if (phoneNo != null && !phoneNo.isEmpty()) {
                        contact.assignPhone(role, phoneNo, isMobileType(type));
                    }
                }
            } while (phoneCurs.moveToNext());
        }
    }

    private void doStartCollecting() {
        // The observer is registered once, for the contacts URI and its descendants, and later
        // collections reuse it.
        if (mObserver == null) {
            mObserver = new ContactsObserver(new Handler(Looper.getMainLooper()));
            mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }

        DiagnosticLog.debug(this, "Contacts collect started");
        // A fresh single-thread executor is used for each collection; shutdown lets the queued
        // task finish and then releases the thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(this::doInBackground); // run off the main thread
        pool.shutdown();
    }

    /**
     * Returns whether contacts changed since the last call and clears the flag; the argument is
     * ignored.
     */
    public boolean changed(int dummy) {
        boolean isChanged = mChanged;
        mChanged = false;
        return isChanged;
    }

    private void setChanged(boolean b) {
        mChanged = b;
    }

    public void collect() {
         // The status becomes IN_PROGRESS before the permission check, so repeated calls while a
         // permission request is pending also return here.
         if (mCollectingStatus == IN_PROGRESS) {// already collecting
             return;
        }

        DiagnosticLog.debug(this, "Contacts collect requested");
        mCollectingStatus = IN_PROGRESS;
        if (PermissionHelper.hasPermissions(mContext,
                new String[]{"android.permission.READ_CONTACTS",})) {
            doStartCollecting();
        } else {
            // Only the first grant result is checked, matching the single permission requested; a
            // refusal leaves FORBIDDEN until the next collect().
            PermissionHelper.PermissionCallback callback = (permissionList, grantResults) -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doStartCollecting();
                } else {
                    mCollectingStatus = FORBIDDEN;
                }
            };
            PermissionHelper.requestPermissionsNoActivity(mContext, new String[]{"android.permission.READ_CONTACTS"},
                    callback);

        }
    }

    @MainThread
    public Object[] getContacts() {
        // Returns a copy typed as Object[]; it stays empty until a collection succeeds.
        final String[] o = mContacts.toArray(new String[0]);
        DiagnosticLog.debug(this, "*** returning " + o.length + " raw contacts");
        return o;
    }

    @MainThread
    void postResult(List<String> contacts) {
        // null means collecting failed; previous contacts are kept
        if (contacts != null) {
            mContacts.clear();
            mContacts.addAll(contacts);
        }
        mCollectingStatus = IDLE;
    }

    public int status() {
        return mCollectingStatus;
    }
}
