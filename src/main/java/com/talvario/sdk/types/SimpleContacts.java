/*
 * Wraps a growable list of contacts filled through add or addAll and read back by index; the list
 * field is public, so callers can also change it directly.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SimpleContacts {
    public final List<SimpleContact> contactList = new ArrayList<SimpleContact>();

    public void add(SimpleContact con) {
        contactList.add(con);
    }

    public void addAll(List<SimpleContact> list) {
        contactList.addAll(list);
    }

    public SimpleContact get(int i) {
        return contactList.get(i);
    }

    public int size() {
        return contactList.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (contactList != null) {
            int i = 0;
            for (SimpleContact con : contactList) {
                // Each contact is tagged with its zero-based position, so two contacts print as
                // Contacts=[[0:...][1:...]].
                sb.append("[" + i++ + ":" + con.toString() + "]");
            }
        }
        return "Contacts=[" + sb.toString() + "]";
    }
}
