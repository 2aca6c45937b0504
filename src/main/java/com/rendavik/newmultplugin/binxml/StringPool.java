/*
 * Reads, edits and writes the string pool chunk of a binary XML file. readFrom fills the header
 * fields, offset tables and decoded UTF-16LE strings and styles. Callers can then look up, replace
 * or append strings. updateOffsets rebuilds the counts, offsets, section starts and size from the
 * lists, and write emits exactly those stored values. updateOffsets must therefore run after any
 * edit and before write, or the header will not match the data.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StringPool implements Chunk {
    /**
     * Null until readFrom sees at least one string, and the add and lookup methods need it to be
     * non-null.
     */
    private List<String> strings;
    private List<Style> styles;
    /**
     * Whole chunk size in bytes, including the type and header ints; updateOffsets rounds it up to
     * a multiple of 4.
     */
    private int size;
    private int stringCount;
    private int styleCount;
    private int flags;
    /**
     * Offsets of the string data and style data from the chunk start; zero when that section is
     * empty.
     */
    private int stringStart;
    private int styleStart;
    /**
     * Each entry is where a string starts, measured from stringStart.
     */
    private int[] stringOffsets;
    private int[] styleOffsets;

    ///////////////////////////////////////////////////////////////////////////
    // Strings
    // 添加字符串，返回字符串的index
    ///////////////////////////////////////////////////////////////////////////
    public int addString(String string) {
        // No duplicate check, so the same text can get two indices; getOrAddString reuses an
        // existing one.
        strings.add(string);
        return strings.size() - 1;
    }

    //判断pool中是否包含了这个字符串
    public boolean containsString(String string) {
        return strings.contains(string);
    }

    //返回字符串在pool中的位置
    public int indexOfString(String string) {
        // Linear scan with equals, so the first of any duplicates wins; returns -1 when the text
        // is absent.
        int size = strings.size();
        for (int i = 0; i < size; ++i)
            if (strings.get(i).equals(string))
                return i;
        return -1;
    }

    public int getOrAddString(String string) {
        // Scans the list twice, first with contains and then with indexOfString.
        if (containsString(string))
            return indexOfString(string);
        return addString(string);
    }

    /**
     * Each string costs its UTF-16LE bytes plus a 2-byte length prefix and a 2-byte terminator.
     * For example, "ab" costs 4+2+2=8, so the offsets for "ab","c" are 0 and 8. A null entry takes
     * the running offset but adds no bytes, so it shares its offset with the next entry.
     */
    public void updateOffsets() throws IOException {
        stringCount = strings == null ? 0 : strings.size();
        styleCount = styles == null ? 0 : styles.size();

        int stringOffset = 0;
        int[] stringOffsets = null;
        if (strings != null) {
            stringOffsets = new int[strings.size()];
            for (int i = 0; i < strings.size(); ++i) {
                stringOffsets[i] = stringOffset;
                String string = strings.get(i);
                if (string == null) {
                    continue;
                }
                try {
                    stringOffset += (string.getBytes("UTF-16LE").length + 2) + 2;
                } catch (UnsupportedEncodingException e) {
                    throw new IOException(e);
                }
            }
        }


        int styleOffset = 0;
        int[] styleOffsets = null;
        if (styles != null) {
            styleOffsets = new int[styles.size()];
            for (int i = 0; i < styles.size(); ++i) {
                styleOffsets[i] = styleOffset;
                // Style sizes are counted in ints, not bytes (spans*3+1 each).
                styleOffset += styles.get(i).getSize();
            }
        }

        //头大小+字符串偏移数量*4+样式偏移数量*4
        int stringPoolHeadSize = 28
                + (stringOffsets == null ? 0 : stringOffsets.length * 4)
                + (styleOffsets == null ? 0 : styleOffsets.length * 4);

        if (strings != null && strings.size() > 0) {
            stringStart = stringPoolHeadSize;
            this.stringOffsets = stringOffsets;
        } else {
            stringStart = 0;
            this.stringOffsets = null;
        }

        if (styles != null && styles.size() > 0) {
            //头的大小 + 字符串数据的长度
            styleStart = stringPoolHeadSize + stringOffset;
            this.styleOffsets = styleOffsets;
        } else {
            styleStart = 0;
            this.styleOffsets = null;
        }

        // styleOffset is in ints, hence the *4. For example, head 40 plus 18 string bytes gives
        // 58, and the alignment below pads it to 60.
        size = stringPoolHeadSize + stringOffset + styleOffset * 4;
        //4byte 对齐
        int align = size % 4;
        if (align != 0) {
            size += (4 - align);
        }
    }

    public String setString(int index, String string) {
        return strings.set(index, string);
    }

    public void readFrom(AxmlReader reader) throws IOException {
        // Starts at the size field, so the caller must already have consumed the chunk type int
        // that write puts first.
        size = reader.readInt();
        stringCount = reader.readInt();
        styleCount = reader.readInt();
        flags = reader.readInt();
        stringStart = reader.readInt();
        styleStart = reader.readInt();

        if (stringCount > 0) {
            stringOffsets = reader.readIntArray(stringCount);
            strings = new ArrayList<>(stringCount);
        }
        if (styleCount > 0) {
            styleOffsets = reader.readIntArray(styleCount);
            styles = new ArrayList<>();
        }
        if (stringCount > 0) {
            // String data runs up to the style section, or to the chunk end when there are no
            // styles. For example, with size 100, stringStart 40 and no styles, 60 bytes are read.
            int start = styleStart == 0 ? size : styleStart;
            byte[] stringData = reader.readBytes(start - stringStart);
            for (int i = 0; i < stringCount; ++i) {
                int off = stringOffsets[i];
                // The prefix is a little-endian count of UTF-16 units, so the text spans count*2
                // bytes; bytes 03 00 give 3 units, or 6 bytes.
                short strLen = makeShort(stringData[off++], stringData[off++]);
                String str = new String(stringData, off, strLen * 2, Charset.forName("UTF-16LE"));
                strings.add(i, str);
            }
        }
        if (styleCount > 0) {
            // Everything from styleStart to the chunk end is read as ints, and the style offsets
            // are used as indices into that int array.
            int count = (size - styleStart) / 4;
            int[] styleData = reader.readIntArray(count);
            for (int i = 0; i < styleCount; ++i) {
                int off = styleOffsets[i];
                int s;
                // Each style runs from its offset up to the 0xFFFFFFFF end marker; only the span
                // ints before the marker reach Style.parse.
                for (s = off; s < styleData.length; ++s) {
                    if (styleData[s] == 0xffffffff) {
                        break;
                    }
                }
                int[] data = new int[s - off];
                System.arraycopy(styleData, off, data, 0, data.length);
                Style style = Style.parse(data);
                styles.add(style);
            }
        }
    }

    public void write(AxmlWriter writer) throws IOException {
        // Counts the bytes emitted so that padding can be added when fewer than size have been
        // written.
        int written = 0;
        // 字符串池块类型 0x0001，头大小 0x1C
        written += writer.writeInt(AxmlFile.stringPoolType);
        written += writer.writeInt(size);
        written += writer.writeInt(stringCount);
        written += writer.writeInt(styleCount);
        written += writer.writeInt(flags);
        written += writer.writeInt(stringStart);
        written += writer.writeInt(styleStart);
        if (stringOffsets != null) {
            for (int i : stringOffsets) {
                written += writer.writeInt(i);
            }
        }
        if (styleOffsets != null) {
            for (int i : styleOffsets) {
                written += writer.writeInt(i);
            }
        }
        if (strings != null) {
            for (String string : strings) {
                if (string == null) {
                    // Null entries are skipped, which matches updateOffsets giving them no bytes.
                    continue;
                }
                byte[] b = string.getBytes("UTF-16LE");
                // Length prefix, text and zero terminator add up to the +2+2 that updateOffsets
                // counts.
                written += writer.writeShort((short) string.length());
                written += writer.writeBytes(b);
                written += writer.writeShort((short) 0);
            }
        }
        if (styles != null) {
            for (Style style : styles) {
                written += style.write(writer);
            }
        }
        if (size > written) {
            // Pads with one zero short, which is two bytes.
            writer.writeShort((short) 0);
        }
    }

    public int getSize() {
        return size;
    }

    public String getString(int index) {
        return strings.get(index);
    }

    private short makeShort(short a1, short a2) {
        // The first argument is the low byte and the second the high byte: (0x34, 0x12) gives
        // 0x1234.
        return (short) (((a2 & 0xff) << 8) + (a1 & 0xff));
    }

    /**
     * The index of the span's name string in this pool, plus its first and last character
     * positions.
     */
    public static class Span {
        public int nameIndex;
        public int firstChar;
        public int lastChar;
    }

    public static class Style {
        /**
         * In the file each span is three ints, and the list ends with a 0xFFFFFFFF marker.
         */
        List<Span> spans = new ArrayList<>();

        public int getSpanCount() {
            return spans.size();
        }

        public int getSize() {
            // Size in ints including the end marker: 2 spans give 7.
            return getSpanCount() * 3 + 1;
        }

        public static Style parse(int[] data) {
            try {
                // The length must be a multiple of three: 6 ints make two spans, and 7 ints fail.
                if (data == null || data.length % 3 != 0)
                    throw new IOException("Fail to parse style");

                Style style = new Style();
                Span span = null;
                for (int i = 0; i < data.length; ++i) {
                    switch (i % 3) {
                        case 0:
                            span = new Span();
                            span.nameIndex = data[i];
                            break;
                        case 1:
                            span.firstChar = data[i];
                            break;
                        case 2:
                            span.lastChar = data[i];
                            // A span is added only after its third int, so a partial triple is
                            // never kept.
                            style.spans.add(span);
                            break;
                    }
                }
                return style;
            } catch (Throwable t) {
                // Rethrows the checked IOException or any other failure without declaring it.
                throw sneakyThrow(t);
            }
        }

        public int write(AxmlWriter writer) throws IOException {
            // Returns bytes written: 12 per span plus 4 for the marker.
            int written = 0;
            // A style with no spans writes only the end marker.
            if (spans != null && spans.size() > 0) {
                for (Span span : spans) {
                    written += writer.writeInt(span.nameIndex);
                    written += writer.writeInt(span.firstChar);
                    written += writer.writeInt(span.lastChar);
                }
            }
            written += writer.writeInt(0xFFFFFFFF);
            return written;
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // The unchecked cast is erased, so a checked exception escapes without a throws
            // clause; the return type lets callers write "throw".
            throw (T) t;
        }
    }
}
