// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// does not have: the people in the phone book, answered to the queries a contact picker's caller
// makes (a contact by its uri, its phone numbers, its photo row). Phone registers it and fills it.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class PhoneBook extends ContentProvider {
    /** One person: id, name and numbers. */
    private record Person(long id, String name, String[] numbers) {}

    private final List<Person> people = new ArrayList<>();

    /** Adds a person and returns the contact uri a picker hands back for them. */
    public Uri add(String name, String... numbers) {
        Person p = new Person(people.size() + 1, name, numbers);
        people.add(p);
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(p.id));
    }

    /** The contact uri of the person with this name, or null. */
    public Uri uriOf(String name) {
        for (Person p : people) {
            if (p.name.equals(name)) return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(p.id));
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("contacts")) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            Person p = byId(path.get(1));
            if (p != null) c.addRow(new Object[] {p.id, p.name});
            return c;
        }
        if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            String[] cols = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            MatrixCursor c = new MatrixCursor(cols);
            for (Person p : people) {
                if (args != null && args.length > 0 && !String.valueOf(p.id).equals(args[0])) continue;
                for (String n : p.numbers) c.addRow(new Object[] {p.id, n, p.name});
            }
            return c;
        }
        // Photo rows (content://com.android.contacts/data, data15 = the picture): nobody has one.
        return new MatrixCursor(new String[] {"raw_contact_id", "mimetype", "data15"});
    }

    private Person byId(String id) {
        for (Person p : people) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("contacts")) return ContactsContract.Contacts.CONTENT_TYPE;
        if (path.size() == 2 && path.get(0).equals("contacts")) return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, whereas the real contacts provider inserts the
        // row and returns its uri.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
