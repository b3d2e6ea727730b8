/*
 * Parses a binary model package with a small hand-written protocol buffers reader. Model.parseFrom
 * buffers the whole stream, then a Reader walks the field tags: the tag's upper bits select the
 * field and its low three bits give the wire type. Embedded messages get a sub-Reader over the
 * same byte array, bounded by their length, so Mesh.parse and Texture.parse cannot read past their
 * own message. Repeated numbers collect in growable primitive lists that the getters copy out as
 * arrays. Truncated or malformed input raises IOException instead of returning a partial model.
 */
package com.renvinor.nmlpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 3D model package, read from the protocol buffers wire encoding of this schema:
 * <pre>
 * message Model   { repeated Mesh meshes = 1; repeated Texture textures = 2; }
 * message Mesh    { string id = 1; repeated float positions = 2; repeated float tex_coords = 3;
 *                   repeated uint32 vertex_ids = 4; string texture_id = 5; }
 * message Texture { string id = 1; bytes image = 2; }
 * </pre>
 * Positions are x, y, z per vertex and form a triangle list; texture coordinates are u, v per
 * vertex; vertex ids (optional) are the pick ids of the vertices; the texture image is a PNG or
 * JPEG file. Repeated numbers may be packed or not; unknown fields are skipped.
 */
public final class NMLPackage {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private NMLPackage() {
    }

    public static final class Model {
        private final List<Mesh> meshes = new ArrayList<Mesh>();
        private final List<Texture> textures = new ArrayList<Texture>();

        /**
         * Reads the stream to its end but does not close it.
         */
        public static Model parseFrom(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            Reader reader = new Reader(out.toByteArray(), 0, out.size());
            Model model = new Model();
            while (reader.hasMore()) {
                int tag = reader.readVarint32();
                // Unsigned shift gives the field number: tag 0x0A is field 1 with wire type 2.
                switch (tag >>> 3) {
                case 1:
                    // A field 1 that is not length-delimited throws in readMessage rather than
                    // being skipped.
                    model.meshes.add(Mesh.parse(reader.readMessage(tag)));
                    break;
                case 2:
                    model.textures.add(Texture.parse(reader.readMessage(tag)));
                    break;
                default:
                    // Unknown fields are stepped over by their wire type, so newer fields do not
                    // break parsing.
                    reader.skip(tag);
                }
            }
            return model;
        }

        public int getMeshesCount() {
            return meshes.size();
        }

        public Mesh getMeshes(int index) {
            return meshes.get(index);
        }

        public int getTexturesCount() {
            return textures.size();
        }

        public Texture getTextures(int index) {
            return textures.get(index);
        }
    }

    public static final class Mesh {
        /**
         * Absent string fields stay empty, as in proto3.
         */
        private String id = "";
        private final FloatList positions = new FloatList();
        private final FloatList texCoords = new FloatList();
        private final IntList vertexIds = new IntList();
        private String textureId = "";

        static Mesh parse(Reader reader) throws IOException {
            Mesh mesh = new Mesh();
            while (reader.hasMore()) {
                int tag = reader.readVarint32();
                switch (tag >>> 3) {
                case 1:
                    mesh.id = reader.readString(tag);
                    break;
                case 2:
                    // Every occurrence appends, packed or not, so a field split over several
                    // records concatenates.
                    reader.readFloats(tag, mesh.positions);
                    break;
                case 3:
                    reader.readFloats(tag, mesh.texCoords);
                    break;
                case 4:
                    reader.readVarints(tag, mesh.vertexIds);
                    break;
                case 5:
                    mesh.textureId = reader.readString(tag);
                    break;
                default:
                    reader.skip(tag);
                }
            }
            return mesh;
        }

        public String getId() {
            return id;
        }

        /**
         * Each call returns a new copy.
         */
        public float[] getPositions() {
            return positions.toArray();
        }

        public float[] getTexCoords() {
            return texCoords.toArray();
        }

        public int[] getVertexIds() {
            return vertexIds.toArray();
        }

        public String getTextureId() {
            return textureId;
        }
    }

    public static final class Texture {
        private String id = "";
        /**
         * An absent image field leaves an empty array.
         */
        private byte[] image = new byte[0];

        static Texture parse(Reader reader) throws IOException {
            Texture texture = new Texture();
            while (reader.hasMore()) {
                int tag = reader.readVarint32();
                switch (tag >>> 3) {
                case 1:
                    texture.id = reader.readString(tag);
                    break;
                case 2:
                    texture.image = reader.readBytes(tag);
                    break;
                default:
                    reader.skip(tag);
                }
            }
            return texture;
        }

        public String getId() {
            return id;
        }

        public byte[] getImage() {
            return image;
        }
    }

    private static final class FloatList {
        float[] values = new float[16];
        int size;

        /**
         * Capacity doubles when full: 16, 32, 64, and so on.
         */
        void add(float value) {
            if (size == values.length) {
                float[] grown = new float[size * 2];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = value;
        }

        float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }

    private static final class IntList {
        int[] values = new int[16];
        int size;

        void add(int value) {
            if (size == values.length) {
                int[] grown = new int[size * 2];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = value;
        }

        int[] toArray() {
            int[] result = new int[size];
            System.arraycopy(values, 0, result, 0, size);
            return result;
        }
    }

    /**
     * Reads the fields of one message from data[pos, end).
     */
    private static final class Reader {
        /**
         * Standard protocol buffers wire type numbers.
         */
        private static final int VARINT = 0;
        private static final int FIXED64 = 1;
        private static final int LENGTH_DELIMITED = 2;
        private static final int FIXED32 = 5;

        private final byte[] data;
        private int pos;
        /**
         * Exclusive end of this message; sub-readers share data but have their own pos and end.
         */
        private final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean hasMore() {
            return pos < end;
        }

        int readVarint32() throws IOException {
            // Keeps the low 32 bits, so a negative int32, encoded as ten sign-extended bytes,
            // comes back unchanged.
            return (int) readVarint64();
        }

        /**
         * Seven bits per byte, low group first, high bit set while more follow: 0x96 0x01 gives
         * 0x16 plus 1 shifted by 7, which is 150. An eleventh continuation byte is rejected as
         * malformed.
         */
        long readVarint64() throws IOException {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) {
                    throw new IOException("NMLPackage: truncated varint");
                }
                byte b = data[pos++];
                result |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return result;
                }
            }
            throw new IOException("NMLPackage: malformed varint");
        }

        float readFixed32Float() throws IOException {
            if (end - pos < 4) {
                throw new IOException("NMLPackage: truncated float");
            }
            // Little-endian, as protocol buffers fixed32 is: bytes 00 00 80 3F give 0x3F800000,
            // which is 1.0.
            int bits = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
            pos += 4;
            return Float.intBitsToFloat(bits);
        }

        Reader readMessage(int tag) throws IOException {
            int length = readLength(tag);
            // A view without copying; pos moves past it at once so the caller continues after the
            // message.
            Reader message = new Reader(data, pos, pos + length);
            pos += length;
            return message;
        }

        /**
         * Copies the bytes, so the result does not share the input buffer.
         */
        byte[] readBytes(int tag) throws IOException {
            int length = readLength(tag);
            byte[] bytes = new byte[length];
            System.arraycopy(data, pos, bytes, 0, length);
            pos += length;
            return bytes;
        }

        String readString(int tag) throws IOException {
            return new String(readBytes(tag), UTF8);
        }

        void readFloats(int tag, FloatList out) throws IOException {
            // Wire type 5 is one unpacked float; anything else must be a packed block, whose
            // length must be a multiple of 4 or the last read throws.
            if ((tag & 7) == FIXED32) {
                out.add(readFixed32Float());
                return;
            }
            Reader packed = readMessage(tag);
            while (packed.hasMore()) {
                out.add(packed.readFixed32Float());
            }
        }

        void readVarints(int tag, IntList out) throws IOException {
            // Values are cut to 32 bits, so a uint32 above 2147483647 shows up negative in the int
            // array.
            if ((tag & 7) == VARINT) {
                out.add(readVarint32());
                return;
            }
            Reader packed = readMessage(tag);
            while (packed.hasMore()) {
                out.add(packed.readVarint32());
            }
        }

        void skip(int tag) throws IOException {
            switch (tag & 7) {
            case VARINT:
                readVarint64();
                break;
            case FIXED64:
                advance(8);
                break;
            case LENGTH_DELIMITED:
                // A length that truncates to a negative int is rejected by advance.
                advance(readVarint32());
                break;
            case FIXED32:
                advance(4);
                break;
            default:
                // Group wire types 3 and 4 and the undefined 6 and 7 stop parsing.
                throw new IOException("NMLPackage: unsupported wire type " + (tag & 7));
            }
        }

        private int readLength(int tag) throws IOException {
            if ((tag & 7) != LENGTH_DELIMITED) {
                throw new IOException("NMLPackage: field " + (tag >>> 3) + " is not length-delimited");
            }
            int length = readVarint32();
            // The negative check catches lengths that overflowed readVarint32; the upper check
            // keeps a field inside its message.
            if (length < 0 || length > end - pos) {
                throw new IOException("NMLPackage: truncated field " + (tag >>> 3));
            }
            return length;
        }

        private void advance(int count) throws IOException {
            // Bounds each skip to the current message, so a bad length cannot move pos past end.
            if (count < 0 || count > end - pos) {
                throw new IOException("NMLPackage: truncated field");
            }
            pos += count;
        }
    }
}
