package com.garnotec.android.sdk.lang;

import com.garnotec.android.sdk.data.location.Address;
import com.garnotec.android.sdk.data.location.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class that holds list of available class converters and invokes them when necessary.
 * actual convertion is being delegated to internal converters
 * 
 */
public final class MergeClassConverter implements ClassConverter, Iterable<ClassConverter> {
	
	/** Shared instance, contains predefined list of common converters. */
	public static final MergeClassConverter SHARED = new MergeClassConverter(
			new SimpleClassConverter(), 
			new MapLocation.GAPISerializationConverter(),
			new Address.SemicolorSplitConverter(),
			new TranslatedText.SerializationConverter(),
			new ISO8601DateConverter()
	);
	
	/**
	 * Order decides priority: the first converter whose canConvert accepts the pair is used.
	 */
	private final ArrayList<ClassConverter> converters;
	
	private ClassConverter last;
	
	/**
	 * Creates new instance of class converter.
	 */
	public MergeClassConverter(Collection<ClassConverter> from) {
		// The caller's collection is copied, so later changes to it do not reach this list. Null
		// gives an empty list.
		converters = from == null ? new ArrayList<ClassConverter>() : new ArrayList<ClassConverter>(from);
		last = null;
	}

	/**
	 * Creates new instance of class converter.
	 */
	public MergeClassConverter(ClassConverter ... from) {
		this(from != null ? Arrays.asList(from) : null);
	}
	
	/**
	 * Creates new instance of class converter.
	 */
	public MergeClassConverter(ClassConverter from) {
		this(new ClassConverter[]{from});
	}	
	
	/**
	 * Creates new instance of class converter.
	 */
	public MergeClassConverter() {
		// The cast selects the Collection constructor. A bare null would be ambiguous between the
		// array and single-converter constructors.
		this((Collection<ClassConverter>)null);
	}
	
	/** Adds class converter to internal list at specified position */
	public synchronized MergeClassConverter addConverter(int atPos, ClassConverter converter) {
		// Null converters are ignored. An atPos outside 0..size throws IndexOutOfBoundsException.
		if (converter != null) {
			converters.add(atPos, converter);
		}
		return this;
	}	
	
	/** Adds class converter to internal list */
	public synchronized MergeClassConverter addConverter(ClassConverter converter) {
		if (converter != null) {
			converters.add(converter);
		}
		return this;
	}
	
	/** Adds list of class converters to internal list */
	public synchronized MergeClassConverter addConverters(Collection<ClassConverter> list) {
		if (list != null && !list.isEmpty()) {
			converters.addAll(list);	
		}
		return this;
	}
	
	/** Removes class converter from internal list */
	public synchronized boolean removeConverter(ClassConverter c) {
		boolean removed = converters.remove(c);
		if (removed) {
			last = null;
		}
		return removed;
	}
	
	/** Finds appropriate to class converter in internal list */
	private synchronized ClassConverter findConverter(Class<?> from, Class<?> to) {
		
		// The converter matched last is tried before the list. It can therefore win over an
		// earlier-listed converter that also accepts the same pair, so list order alone does not
		// decide the result.
		ClassConverter c = last;
		if (c != null && c.canConvert(from, to)) {
			return last;
		}
		
		ArrayList<ClassConverter> list = converters;
		
		for (ClassConverter converter : list) {
			if (converter.canConvert(from, to)) {
				last = converter;
				return last;
			}
		}

		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
		return findConverter(fromClass, toClass) != null;
	}

	/** {@inheritDoc} */
	@Override
	public Object convert(Object fromObj, Class<?> toClass) throws SerializationException {
		// Lookup uses the runtime class of fromObj, so a null fromObj throws NullPointerException.
		// No match throws CANT_CONVERT_VALUE.
		ClassConverter c = findConverter(fromObj.getClass(), toClass);
		if (c == null) {
			throw new SerializationException(SerializationException.ErrorCode.CANT_CONVERT_VALUE, toClass.toString());
		}
		return c.convert(fromObj, toClass);
	}

	/**
	 * Returns iterator across internal class converters.
	 * 
	 * @return iterator of internal class converters.
	 */
	@Override
	public Iterator<ClassConverter> iterator() {
		// Iterates the live internal list.
		return converters.iterator();
	}
	
}
