/*
 * Adapts an Android Parcel to VersionedParcel, writing and reading values directly on the parcel
 * with each field framed by a two-int header holding a size and a field id. On write, b(int)
 * closes the previous field through a(), records where the new header starts and writes a
 * placeholder size; a() later patches that size. On read, a(int) hops from header to header
 * between j and the end bound g until the wanted id turns up. b() builds a nested instance over
 * the same parcel and caches for a sub-object.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.RestrictTo;

import java.lang.reflect.Method;

@RestrictTo({RestrictTo.Scope.LIBRARY})
class b_2 extends VersionedParcel {
    // End bound for reading; a(int) never reads a header at or past it.
    private final int g;
    // Id of the field currently being written, or -1 before the first b(int).
    private int i;
    private final Parcel e;
    private final String h;
    // Maps each written field id to the parcel offset of its header, so a() can find where to
    // patch the size.
    private final SparseIntArray d;
    // Offset of the next header to read.
    private int j;
    private final int f;
    // Id from the last header read, or -1 before any.
    private int k;

    b_2(Parcel parcel) {
        // Covers the parcel from its current position to its data size, with an empty prefix and
        // fresh caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new a.c.b_2(), new a.c.b_2(), new a.c.b_2());
    }

    private b_2(Parcel p, int start, int end, String prefix, a.c.b_2<String, Method> readCache, a.c.b_2<String, Method> writeCache, a.c.b_2<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.d = new SparseIntArray();
        this.i = -1;
        this.j = 0;
        this.k = -1;
        this.e = p;
        this.f = start;
        this.g = end;
        // Reading starts with the header at start.
        this.j = this.f;
        this.h = prefix;
    }

    @Override
    protected VersionedParcel b() {
        Parcel parcel = this.e;
        int dataPosition = parcel.dataPosition();
        int i = this.j;
        // If no header has been read yet, the child is bounded by the parent's end; otherwise by
        // j, the end of the last field found. Example: parent bounds 0..200, last field found ends
        // at 120, so the child reads up to 120.
        if (i == this.f) {
            i = this.g;
        }
        // The prefix grows by two spaces per nesting level, and the child shares the parent's
        // three caches.
        return new b_2(parcel, dataPosition, i, this.h + "  ", this.a, this.b, this.c);
    }

    @Override
    public void a() {
        int i = this.i;
        // Nothing is patched until some field has been started.
        if (i >= 0) {
            int i2 = this.d.get(i);
            int dataPosition = this.e.dataPosition();
            this.e.setDataPosition(i2);
            // The size includes the header itself. Example: header at 40, position now 60, so 20
            // is written and a reader adding 20 to 40 lands on the next header.
            this.e.writeInt(dataPosition - i2);
            // Restores the write position so later values append after the field.
            this.e.setDataPosition(dataPosition);
        }
    }

    @Override
    public boolean a(int fieldId) {
        boolean z = true;
        while (this.j < this.g) {
            // A match leaves the parcel just past that field's header, ready for its value.
            if (this.k == fieldId) {
                return true;
            }
            // Ids are compared as decimal strings. Example: current 9, wanted 10, gives "9" >
            // "10", so the search stops with false.
            if (String.valueOf(this.k).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            this.e.setDataPosition(this.j);
            int readInt = this.e.readInt();
            this.k = this.e.readInt();
            // Jumps over the whole field to the next header.
            this.j += readInt;
        }
        // Once the bound is reached, the answer is whether the last header read carried the id.
        if (this.k != fieldId) {
            z = false;
        }
        return z;
    }

    @Override
    public void b(int fieldId) {
        // Closing the previous field first means its size is patched exactly when the next field
        // begins.
        a();
        this.i = fieldId;
        this.d.put(this.i, this.e.dataPosition());
        // The placeholder size 0 is overwritten by a() when this field is closed.
        c(0);
        c(this.i);
    }

    @Override
    public void c(int i) {
        this.e.writeInt(i);
    }

    @Override
    public boolean d() {
        // Any nonzero int reads as true, matching the 1 or 0 written by a(boolean).
        return this.e.readInt() != 0;
    }

    @Override
    public byte[] e() {
        int readInt = this.e.readInt();
        // A length of -1 marks null, as written by a(byte[]).
        if (readInt < 0) {
            return null;
        }
        byte[] bArr = new byte[readInt];
        this.e.readByteArray(bArr);
        return bArr;
    }

    @Override
    protected CharSequence f() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    @Override
    public int g() {
        return this.e.readInt();
    }

    @Override
    public <T extends Parcelable> T h() {
        // The Parcelable's class is resolved with this class's loader.
        return this.e.readParcelable(b_2.class.getClassLoader());
    }

    @Override
    public String i() {
        return this.e.readString();
    }

    @Override
    public void a(byte[] val) {
        if (val != null) {
            this.e.writeInt(val.length);
            this.e.writeByteArray(val);
            return;
        }
        this.e.writeInt(-1);
    }

    @Override
    protected void a(CharSequence val) {
        TextUtils.writeToParcel(val, this.e, 0);
    }

    @Override
    public void a(String val) {
        this.e.writeString(val);
    }

    @Override
    public void a(Parcelable val) {
        this.e.writeParcelable(val, 0);
    }

    @Override
    public void a(boolean val) {
        this.e.writeInt(val ? 1 : 0);
    }
}
