package com.talvario.sdk.tuple;

/** Whether the phone sits in a dock, and whether it is a car dock. */
public class DockedStateTuple {
    public final boolean docked;
    public final boolean carDocked;

    public DockedStateTuple(boolean docked, boolean carDocked) {
        this.docked = docked;
        this.carDocked = carDocked;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DockedStateTuple)) return false;
        DockedStateTuple t = (DockedStateTuple) o;
        return docked == t.docked && carDocked == t.carDocked;
    }

    @Override
    public int hashCode() {
        return (docked ? 2 : 0) + (carDocked ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DockedStateTuple{docked=" + docked + ", carDocked=" + carDocked + '}';
    }
}
