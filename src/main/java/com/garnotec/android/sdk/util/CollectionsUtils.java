package com.garnotec.android.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class containing collections helper methods
 */
public final class CollectionsUtils
{
	/**
	 * Used on all operations where iterations on all collection is required by a filter
	 * @param <T>
	 */
	public static interface Filter<T>
	{
		/**
		 * Return true to keep or match the element.
		 */
		public boolean accept(T test);
	}
	
	/**
	 * Used to map each element in a collection to a specified type
	 * @param <T> The collection type
	 * @param <R> The mapped items type
	 */
	public static interface Mapper<T, R>
	{
		/**
		 * A null result is dropped by mapElements.
		 */
		public R map(T value);
	}
	
	
	private CollectionsUtils()
	{
	}
	
	
	/**
	 * Filters out elements that do not satisfy a given filter
	 * @param <T> The generic type of the collection or array
	 * @param coll The target collection to be filtered
	 * @param it The iterator to iterate thru the collection
	 * @param filter The filter that accepts or refuses the element
	 * @return the filtered list
	 */
	public static <T> ArrayList<T> filterElements(ArrayList<T> coll, Iterator<T> it, Filter<T> filter)
	{
		// Matches are appended to coll without clearing it, and the same list is returned, so
		// earlier content stays in front.
		while(it.hasNext())
		{
			T test = it.next();
			
			if(filter.accept(test))
			{
				coll.add(test);
			}
		}
		
		return coll;
	}
	
	/**
	 * Filters out elements that do not satisfy a given filter (on iterator specified)
	 * @param <T> The generic type of the collection or array
	 * @param it The iterator to iterate thru the collection
	 * @param filter The filter that accepts or refuses the element
	 * @return the filtered list
	 */
	public static <T> ArrayList<T> filterElements(Iterator<T> it, Filter<T> filter)
	{
		return filterElements(new ArrayList<T>(), it, filter);
	}
	
	/**
	 * Filters out elements that do not satisfy a given filter (on the array specified)
	 * @param <T> The generic type of the collection or array
	 * @param arr The target array to be filtered
	 * @param filter The filter that accepts or refuses the element
	 * @return the filtered list
	 */
	public static <T> ArrayList<T> filterElements(T[] arr, Filter<T> filter)
	{
		// A null array yields an empty list, since ArrayIter reports no elements for it.
		return filterElements(new ArrayIter<T>(arr), filter);
	}
	
	/**
	 * Filters out elements that do not satisfy a given filter (on the collection specified)
	 * @param <T> The generic type of the collection or array
	 * @param coll The target collection to be filtered
	 * @param filter The filter that accepts or refuses the element
	 * @return the filtered list
	 */
	public static <T> ArrayList<T> filterElements(Collection<T> coll, Filter<T> filter)
	{
		// coll must be non-null.
		return filterElements(coll.iterator(), filter);
	}
	
    /** 
     * Tells whether the array you have specified is empty (null or no elements)
     * @param val The array value to test 
     * @return a boolean value indicating arr emptyness
     */
    public static <T> boolean isEmpty(T[] val)
    {
    	return val == null || val.length == 0;
    }
    
    /** 
     * Tells whether the collection you have specified is empty (null or no elements)
     * @param val The collection value to test 
     * @return a boolean value indicating collection emptyness
     */
    public static <T> boolean isEmpty(Collection<T> val)
    {
    	return val == null || val.isEmpty();
    }
    
    /**
     * Gets the position of the element in the iterable specified, the first element matching the filter
     * criteria will be returned.
     * @param <T> The generic type of the iterable
     * @param val The target value to search thru
     * @param m The filter (as a {@link Filter} object)
     * @return The index that indicates the position of the desired value, or -1 if none matches
     */
    public static <T> int indexOf(Iterable<T> val, Filter<T> m)
    {
    	// index() is the zero-based position of the element next() last returned.
    	IndexIter<T> it = new IndexIter<T>(val);
    	
    	while(it.hasNext())
    	{
    		T obj = it.next();
    		
    		if(m.accept(obj))
    		{
    			return it.index();
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * Gets the position of the element in the array specified, the first element matching the filter
     * criteria will be returned.
     * @param <T> The generic type of the array
     * @param val The target array to search thru
     * @param m The filter (as a {@link Filter} object)
     * @return The index that indicates the position of the desired value, or -1 if none matches
     */
    public static <T> int indexOf(T[] val, Filter<T> m)
    {
    	ArrayIter<T> it = new ArrayIter<T>(val);
    	
    	while(it.hasNext())
    	{
    		T obj = it.next();
    		
    		if(m.accept(obj))
    		{
    			// i is the index of the element next() just returned.
    			return it.i;
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * Gets the first value matching a {@link Filter} in an {@link Iterator}
     * @param <T> The generic type of the array or collection
     * @param it The collection iterator
     * @param mapper The filter , as a {@link Filter} object
     * @return The found item, or null if no value has been found
     */
    public static <T> T find(Iterator<T> it, Filter<T> mapper)
    {
    	while(it.hasNext())
    	{
    		T value = it.next();
    		
    		if(mapper.accept(value))
    		{
    			return value;
    		}
    	}
    	
    	// Also null when the matching element is itself null, so that case looks the same as no
    	// match.
    	return null;
    }
    
    /**
     * Gets the first value matching a {@link Filter} in an array
     * @param <T> The generic type of the array
     * @param it The array to search
     * @param mapper The filter , as a {@link Filter} object
     * @return The found item, or null if no value has been found
     */
    public static <T> T find(T[] it, Filter<T> mapper)
    {
    	// A null array returns null without calling the filter.
    	return find(new ArrayIter<T>(it), mapper);
    }
    
    /**
     * Gets the first value matching a {@link Filter} in a {@link Collection}
     * @param <T> The generic type of the collection
     * @param it The collection to search
     * @param mapper The filter , as a {@link Filter} object
     * @return The found item, or null if no value has been found
     */
    public static <T> T find(Collection<T> it, Filter<T> mapper)
    {
    	return find(it.iterator(), mapper);
    }
    
    /**
     * Transforms the items of an iterator to a list of values that represent them, skipping null mapped values
     * @param <T> The source items type
     * @param <R> The mapped values type
     * @param it The iterator over the values that are to be mapped
     * @param mapper The mapper object
     * @return A list containing mapped values
     */
    public static <T, R> ArrayList<R> mapElements(Iterator<T> it, Mapper<T, R> mapper)
    {
    	ArrayList<R> result = new ArrayList<R>();
    	
    	while(it.hasNext())
    	{
    		T value =  it.next();
    		// Skipped nulls mean result positions need not line up with source positions.
    		R mappedValue = mapper.map(value);
    		
    		if(mappedValue != null)
    		{
    			result.add(mappedValue);
    		}
    	}
		
    	return result;
    }
    
    /**
     * Gets the first value of an array
     * @param <T>
     * @param values The array of element to reach
     * @return The first element, or null if the input array os null or shorter then 1
     */
    public static <T> T  first(T[] values)
    {
    	// Also null when values[0] itself is null.
    	return !isEmpty(values) ? values[0] : null;
    }
    
    /**
     * Gets the last value of an array
     * @param <T>
     * @param values The array of element to reach
     * @return The last element, or null if the input array os null or shorter then 1
     */
    public static <T> T last(T[] values)
    {
    	return !isEmpty(values) ? values[values.length - 1] : null;
    }
    
	/**
	 * Wraps an Iterable's iterator and tracks the position of the last element returned; -1 before
	 * the first next().
	 */
	private static final class IndexIter<T> implements Iterator<T>
	{
		private final Iterator<T> proxyIter;
		private int i;
		
		IndexIter(Iterable<T> it)
		{
			proxyIter = it.iterator();
			i = -1;
		}

		@Override
		public boolean hasNext()
		{
			return proxyIter.hasNext();
		}

		@Override
		public T next()
		{
			T o = proxyIter.next();
			// Incremented only after the underlying next() succeeds, so an exception leaves the
			// index unchanged.
			i++;
			return o;
		}
		
		public int index()
		{
			return i;
		}
	}
    
	/**
	 * An iterator wrapper that works over an array
	 */
	public static final class ArrayIter<T> implements Iterator<T>
	{
		private final T[] array;
		int i;
		
		public ArrayIter(T[] arr)
		{
			array = arr;
			// Starts before the first slot; next() pre-increments, so its first call returns
			// array[0].
			i = -1;
		}

		@Override
		public boolean hasNext()
		{
			// A null array behaves as empty.
			return array != null && (i + 1) >= 0 && (i + 1) < array.length;
		}

		@Override
		public T next()
		{
			return array[++i];
		}

		/**
		 * Does nothing; the array is left unchanged.
		 */
		@Override
		public void remove()
		{	
		}	
	}
    
    
    
}
