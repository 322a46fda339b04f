/*
 * Parses Java object serialization bytes into plain descriptor objects: TcClassDesc, TcClass,
 * TcEnum, TcReference, strings and arrays. readClass checks the stream header and reads one
 * top-level object. Each readTc* method peeks at the next type code, consumes it and reads what
 * follows, calling the others for nested values, while field values are parsed through
 * TcField.parse, which receives this stream. All of them share one Handles table that numbers each
 * new value in the order it is put, so back-references resolve to earlier results.
 */
package jp.syvevik.adv.common.utils.serialization.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.syvevik.adv.common.utils.CodecUtils;
import jp.syvevik.adv.common.utils.io.PeekableInputStream;

import org.apache.commons.io.IOUtils;

public class XObjectInputStream extends DataInputStream {

	/**
	 * Shared by every read method and cleared only when readClass ends, so readTc* calls made
	 * outside readClass keep numbering on from where the table stood.
	 */
	private Handles handles;

	/**
	 * peek casts in back to this wrapper, so it must stay a PeekableInputStream for peek and every
	 * readTc* method to work.
	 */
	public XObjectInputStream(InputStream in) {
		super(new PeekableInputStream(in));
		handles = new Handles();
	}

	public int peek() throws IOException {
		return ((PeekableInputStream) in).peek();
	}
	
	/**
	 * Turns any negative result of peek into EOFException, so callers can compare the returned
	 * byte with type codes directly.
	 */
	public byte peekByte() throws IOException {
		int r = peek();
		if (r < 0) {
			throw new EOFException();
		}
		return (byte) r;
	}

	/**
	 * Expects the stream header followed at once by a new object whose class descriptor is given
	 * in full, not by reference. The result is the most derived level, and its parent links lead
	 * up to the topmost descriptor. For C extending B extending A the hierarchy is [A, B, C], so
	 * A's fields are parsed first, matching stream order. The table is cleared even when reading
	 * fails, so each call numbers handles from 0.
	 */
	public TcClass readClass() throws IOException {
		try {
			// stream magic
			short streamMagic = super.readShort();
			if (streamMagic != ObjectStreamConstants.STREAM_MAGIC) {
				throw new IOException("invalid stream magic: " + streamMagic);
			}
	
			// stream version
			short streamVersion = super.readShort();
			if (streamVersion != ObjectStreamConstants.STREAM_VERSION) {
				throw new IOException("invalid stream version: " + streamVersion);
			}
	
			// tc object
			byte tcObject = super.readByte();
			if (tcObject != ObjectStreamConstants.TC_OBJECT) {
				throw new IOException("invalid tc object: " + tcObject);
			}
	
			// class desc(s)
			TcClassDesc classDesc = readTcClassDesc();
			List<TcClassDesc> hierarchy = classDesc.getHierarchy();
	
			// class
			TcClass r = null;
			List<TcClass> levels = new ArrayList<TcClass>();
	
			for (TcClassDesc tcd : hierarchy) {
				TcClass child = new TcClass(tcd);
				child.setParent(r);
				r = child;
				levels.add(child);
			}
			// The object gets its handle after its class descs and before its field values, as in
			// the stream, so a field referring back to it resolves.
			handles.put(r);

			// Each level gets only the fields its own descriptor declares, unlike readTcObject.
			for (TcClass level : levels) {
				for (TcFieldDesc tfd : level.getDescription().getFieldDescs()) {
					TcField<?> field = tfd.newInstance();
					field.parse(this);
					level.addField(field);
				}
			}
	
			return r;
		} finally {
			// clear handles
			handles.clear();
		}
	}

	public Object readTcNull() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_NULL) {
			throw new IOException("failed to read null, invalid tc: " + new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();
		return null;
	}

	public TcReference readTcReference() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_REFERENCE) {
			throw new IOException("failed to read reference, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();
		// Wire handles start at baseWireHandle, so subtracting it gives the zero-based index
		// Handles uses; the first value put is written as baseWireHandle and maps to 0.
		int handle = super.readInt() - ObjectStreamConstants.baseWireHandle;

		TcReference r = new TcReference();
		r.setHandle(handle);
		// An unknown handle fails here with IOException instead of giving a reference with a null
		// target.
		r.setTarget(handles.get(handle));
		return r;
	}

	public String readTcString() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_STRING && tc != ObjectStreamConstants.TC_LONGSTRING) {
			throw new IOException("failed to read string, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();

		// read string
		String r = null;
		// TC_STRING carries a two-byte length and TC_LONGSTRING an eight-byte one; both kinds take
		// one handle, and only after the text has been read.
		if (tc == ObjectStreamConstants.TC_STRING) {
			// short string
			r = readShortString();
		} else if (tc == ObjectStreamConstants.TC_LONGSTRING) {
			// long string
			r = readLongString();
		}
		// read end
		handles.put(r);

		return r;
	}

	public TcEnum readTcEnum() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_ENUM) {
			throw new IOException("failed to read enum, invalid tc: " + new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();

		// read class desc, or refer to the one read with an earlier value of the same enum type
		TcClassDesc tcd = null;
		if (peekByte() == ObjectStreamConstants.TC_REFERENCE) {
			tcd = (TcClassDesc) readTcReference().getTarget();
		} else {
			tcd = readTcClassDesc();
		}

		TcEnum r = new TcEnum();
		r.setDescription(tcd);
		// The enum takes its handle after its class descriptor and before its name string, so the
		// name takes the next number.
		handles.put(r);

		// read name
		String name = readTcString();
		r.setName(name);

		return r;
	}
	
	public TcClass readTcObject() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_OBJECT) {
			throw new IOException("failed to read object, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();

		byte classDescTc = peekByte();
		TcClass r = null;
		if (classDescTc == ObjectStreamConstants.TC_REFERENCE) {
			// the reference points to an already read class desc
			TcReference ref = readTcReference();
			r = new TcClass((TcClassDesc) ref.getTarget());
		} else if (classDescTc == ObjectStreamConstants.TC_CLASSDESC) {
			// read class desc
			TcClassDesc classDesc = readTcClassDesc();
			r = new TcClass(classDesc);
		} else {
			throw new IOException("assertion failed, invalid tc: "
					+ new String(CodecUtils.encodeHex(classDescTc)));
		}
		// Registered before the field values, so a field that refers back to this object resolves.
		handles.put(r);

		// read fields
		for (TcClassDesc tcd : r.getDescription().getHierarchy()) {
			// Fields of every level go into this one TcClass with the topmost ancestor first, so
			// getField finds an ancestor's field before a subclass field of the same name.
			for (TcFieldDesc tfd : tcd.getFieldDescs()) {
				TcField<?> field = tfd.newInstance();
				field.parse(this);
				r.addField(field);
			}
		}

		// done
		return r;
	}

	public TcClassDesc readTcClass() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_CLASS) {
			throw new IOException("failed to read class, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();

		TcClassDesc r = null;

		byte classDescTc = peekByte();
		if (classDescTc == ObjectStreamConstants.TC_CLASSDESC) {
			r = readTcClassDesc();
		} else if (classDescTc == ObjectStreamConstants.TC_NULL) {
			r = (TcClassDesc) readTcNull();
		} else if (classDescTc == ObjectStreamConstants.TC_REFERENCE) {
			TcReference ref = readTcReference();
			r = (TcClassDesc) ref.getTarget();
		} else {
			throw new IOException("assertion failed, invalid tc: "
					+ new String(CodecUtils.encodeHex(classDescTc)));
		}
		// The class value takes its own handle after its descriptor, so a descriptor read new here
		// is registered twice, once under each number.
		handles.put(r);

		// done
		return r;
	}

	/**
	 * Reads the name, serialVersionUID, flags, field list, an empty annotation block and then the
	 * superclass descriptor, recursing for a new one. A whole chain of descriptors is therefore
	 * read in one call, subclass first, and joined through setParent.
	 */
	public TcClassDesc readTcClassDesc() throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_CLASSDESC) {
			throw new IOException("failed to read class desc, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		// read tc
		readByte();

		TcClassDesc r = new TcClassDesc();

		// class name
		r.setName(readShortString());

		// serial version uid
		r.setSerialVersionUID(readLong());
		// The descriptor gets its handle before the strings of its field types.
		handles.put(r);

		// various flag
		r.setVariousFlag(readByte());

		// field(s)
		short numberOfFields = super.readShort();
		// The count is a signed short, so zero or a negative count reads no fields.
		for (int i = 0; i < numberOfFields; i++) {
			// field type
			byte fieldType = super.readByte();
			TcFieldDesc fieldDesc = new TcFieldDesc(fieldType);

			// field name
			fieldDesc.setName(readShortString());

			// field class name (object)
			if (fieldType == 'L' || fieldType == '[') {
				// Only object and array fields carry a type string; a type name already seen
				// arrives as a reference to the earlier string.
				byte classNameTc = peekByte();
				if (classNameTc == ObjectStreamConstants.TC_REFERENCE) {
					TcReference ref = readTcReference();
					fieldDesc.setClassName((String) ref.getTarget());
				} else if (classNameTc == ObjectStreamConstants.TC_STRING) {
					fieldDesc.setClassName(readTcString());
				} else {
					throw new IOException("assertion failed, invalid tc: "
							+ new String(CodecUtils.encodeHex(classNameTc)));
				}
			}

			// add field desc
			r.addFieldDesc(fieldDesc);
		}

		// classAnnotation
		byte classAnnotationTc = readByte();
		// The byte must be TC_ENDBLOCKDATA at once, so descriptors written with class annotations
		// are rejected.
		if (classAnnotationTc != ObjectStreamConstants.TC_ENDBLOCKDATA) {
			throw new IOException("assertion failed, invalid tc: "
					+ new String(CodecUtils.encodeHex(classAnnotationTc)));
		}
		// superclass desc
		byte parentTc = peekByte();
		// A new superclass descriptor is read recursively and takes its handle after all of this
		// descriptor's field type strings.
		if (parentTc == ObjectStreamConstants.TC_NULL) {
			readTcNull();
		} else if (parentTc == ObjectStreamConstants.TC_CLASSDESC) {
			TcClassDesc parent = readTcClassDesc();
			r.setParent(parent);
		} else if (parentTc == ObjectStreamConstants.TC_REFERENCE) {
			r.setParent((TcClassDesc) readTcReference().getTarget());
		} else {
			throw new IOException("assertion failed, invalid tc: "
					+ new String(CodecUtils.encodeHex(parentTc)));
		}

		// done
		return r;
	}
	
	/**
	 * The descriptor name gives the type, with one leading '[' stripped: "[[I" yields element type
	 * "[I" and takes the nested branch, while "[I" yields "I" and is read by doReadArray as an
	 * int[].
	 */
	public Object readArray(String className) throws IOException {
		byte tc = peekByte();
		if (tc != ObjectStreamConstants.TC_ARRAY) {
			throw new IOException("failed to read array, invalid tc: "
					+ new String(CodecUtils.encodeHex(tc)));
		}
		readByte();

		// class desc
		TcClassDesc tcd = null;
		byte classDescTc = peekByte();
		if (classDescTc == ObjectStreamConstants.TC_CLASSDESC) {
			tcd = readTcClassDesc();
		} else if (classDescTc == ObjectStreamConstants.TC_REFERENCE) {
			TcReference ref = readTcReference();
			tcd = (TcClassDesc) ref.getTarget();
		} else {
			throw new IOException("failed to read array class, invalid tc: "
					+ new String(CodecUtils.encodeHex(classDescTc)));
		}

		int length = readInt();
		if (length < 0) {
			throw new IOException("invalid array length: " + length);
		}

		String elementType = getElementType(tcd.getName());

		// Rows may be null, references to arrays read earlier, or new arrays read recursively; a
		// reference row is stored as the TcReference itself, not its target.
		if (elementType.charAt(0) == '[') {
			// nested array type, read each element as an array
			Object[] r = new Object[growCapacity(0, length)];
			handles.put(r);
			for (int i = 0; i < length; i++) {
				// The array grows as elements arrive instead of being sized from the declared
				// length up front, and the table entry moves to the new copy so later references
				// see it.
				if (i == r.length) {
					Object[] grown = Arrays.copyOf(r, growCapacity(r.length, length));
					handles.replace(r, grown);
					r = grown;
				}
				byte rowTc = peekByte();
				if (rowTc == ObjectStreamConstants.TC_NULL) {
					r[i] = readTcNull();
				} else if (rowTc == ObjectStreamConstants.TC_REFERENCE) {
					r[i] = readTcReference();
				} else {
					r[i] = readArray(elementType);
				}
			}
			return r;
		} else {
			// array(s)
			Object r = doReadArray(length, elementType);
			// Object arrays get their handle before their elements, in doReadArray; primitive
			// arrays hold no handles, so registering them afterwards gives the same number.
			if (!(r instanceof Object[])) {
				handles.put(r);
			}
			return r;
		}
	}

	/**
	 * Doubles from at least 16 but never past length: for length 100 the sizes go 16, 32, 64, 100,
	 * and for length 5 the size is 5 at once, so the final array has exactly length slots. Long
	 * arithmetic keeps current * 2 from overflowing.
	 */
	private static int growCapacity(int current, int length) {
		return (int) Math.min((long) length, Math.max(16L, (long) current * 2));
	}

	/**
	 * Strips one leading '[' only; a name without one is returned unchanged.
	 */
	protected String getElementType(String clazz) {
		if (clazz.charAt(0) == '[') {
			return clazz.substring(1);
		} else {
			return clazz;
		}
	}

	/**
	 * The length is a signed two-byte value, so only 0 to 32767 bytes are accepted, and a single
	 * read must return all of them or IOException is thrown.
	 */
	protected String readShortString() throws IOException {
		short length = super.readShort();
		if (length < 0) {
			throw new IOException("invalid string length: " + length);
		}
		byte[] data = new byte[length];
		int count = super.read(data);
		if (count != length) {
			throw new IOException("failed to read string, length: " + length);
		}
		// Decoded as modified UTF-8, as the stream writes it.
		return decodeModifiedUtf8(data);
	}

	/**
	 * readUTF takes at most 0xFFFF bytes at a time, so longer data is cut into pieces, each ending
	 * where a character starts.
	 */
	private static String decodeModifiedUtf8(byte[] data) throws IOException {
		StringBuilder r = new StringBuilder();
		// Empty input skips the loop and gives an empty string; 70000 bytes become a piece of up
		// to 65535 bytes and then the rest.
		for (int start = 0, end; start < data.length; start = end) {
			end = Math.min(data.length, start + 0xFFFF);
			// Stepping back past continuation bytes (10xxxxxx) keeps a multi-byte character from
			// being split between two pieces.
			while (end < data.length && (data[end] & 0xC0) == 0x80) {
				end--;
			}
			// readUTF expects a two-byte big-endian length in front of the bytes, so each piece is
			// copied behind one.
			byte[] buf = new byte[end - start + 2];
			buf[0] = (byte) ((end - start) >>> 8);
			buf[1] = (byte) (end - start);
			System.arraycopy(data, start, buf, 2, end - start);
			r.append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(buf))));
		}
		return r.toString();
	}
	
	/**
	 * Reads the eight-byte length, then copies 4096-byte chunks until that many bytes are
	 * collected, and decodes them all as one modified UTF-8 string.
	 */
	private String readLongString() throws IOException {
		long length = super.readLong();
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			long bytesToRead = length;
			byte[] buffer = new byte[4096];
			while (bytesToRead > 0) {
				int count = -1;
				if (bytesToRead > buffer.length) {
					count = super.read(buffer);
				} else {
					count = super.read(buffer, 0, (int) bytesToRead);
				}
				bos.write(buffer, 0, count);
				bytesToRead -= count;
			}
			return decodeModifiedUtf8(bos.toByteArray());
		} finally {
			IOUtils.closeQuietly(bos);
		}
	}

	/**
	 * Primitive element codes map to primitive arrays read with the matching DataInputStream
	 * method. Any other element type, such as "Ljava.lang.String;", is read as Object[], where
	 * each slot holds whatever value its own type code introduces.
	 */
	protected Object doReadArray(int length, String elementType) throws IOException {
		if (length < 0) {
			throw new IOException("invalid array length: " + length);
		}
		if (elementType.equals("I")) {
			// int
			int[] r = new int[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readInt();
			}
			return r;
		} else if (elementType.equals("B")) {
			// byte
			byte[] r = new byte[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readByte();
			}
			return r;
		} else if (elementType.equals("Z")) {
			// boolean
			boolean[] r = new boolean[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readBoolean();
			}
			return r;
		} else if (elementType.equals("C")) {
			// char
			char[] r = new char[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readChar();
			}
			return r;
		} else if (elementType.equals("S")) {
			// short
			short[] r = new short[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readShort();
			}
			return r;
		} else if (elementType.equals("J")) {
			// long
			long[] r = new long[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readLong();
			}
			return r;
		} else if (elementType.equals("F")) {
			// float
			float[] r = new float[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readFloat();
			}
			return r;
		} else if (elementType.equals("D")) {
			// double
			double[] r = new double[growCapacity(0, length)];
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					r = Arrays.copyOf(r, growCapacity(r.length, length));
				}
				r[i] = super.readDouble();
			}
			return r;
		} else {
			// object
			Object[] r = new Object[growCapacity(0, length)];
			handles.put(r);
			for (int i = 0; i < length; i++) {
				if (i == r.length) {
					Object[] grown = Arrays.copyOf(r, growCapacity(r.length, length));
					handles.replace(r, grown);
					r = grown;
				}
				// Strings and class values are stored as their plain results, while references are
				// stored as TcReference objects.
				byte tc = peekByte();
				if (tc == ObjectStreamConstants.TC_CLASS) {
					r[i] = readTcClass();
				} else if (tc == ObjectStreamConstants.TC_STRING || tc == ObjectStreamConstants.TC_LONGSTRING) {
					r[i] = readTcString();
				} else if (tc == ObjectStreamConstants.TC_REFERENCE) {
					r[i] = readTcReference();
				} else if (tc == ObjectStreamConstants.TC_OBJECT) {
					r[i] = readTcObject();
				} else if (tc == ObjectStreamConstants.TC_NULL) {
					r[i] = readTcNull();
				} else if (tc == ObjectStreamConstants.TC_ENUM) {
					r[i] = readTcEnum();
				} else if (tc == ObjectStreamConstants.TC_ARRAY) {
					r[i] = readArray(elementType);
				} else {
					throw new IOException("invalid tc: " + new String(CodecUtils.encodeHex(tc)));
				}
			}
			return r;
		}
	}

	/**
	 * Maps wire handles to the objects read so far, numbered from 0 in the order they are put, as
	 * readTcReference looks them up.
	 */
	protected static class Handles {
		/**
		 * Next handle number; every put uses one, even a put of null.
		 */
		private int index;
		private Map<Integer, Object> handles;

		public Handles() {
			index = 0;
			handles = new HashMap<Integer, Object>();
		}

		public void clear() {
			handles.clear();
			index = 0;
		}

		public void put(Object obj) throws IOException {
			int handle = index++;
			handles.put(handle, obj);
		}

		/**
		 * Compares by identity and walks the whole map, so only the entry holding that exact array
		 * is rewritten.
		 */
		public void replace(Object previous, Object current) {
			for (Map.Entry<Integer, Object> entry : handles.entrySet()) {
				if (entry.getValue() == previous) {
					entry.setValue(current);
				}
			}
		}

		/**
		 * Handles never put and handles put with null both throw here.
		 */
		public Object get(Integer handle) throws IOException {
			Object r = handles.get(handle);
			if (r == null) {
				throw new IOException("assertion failed, invalid handle: " + handle);
			}
			return r;
		}
	}
}
