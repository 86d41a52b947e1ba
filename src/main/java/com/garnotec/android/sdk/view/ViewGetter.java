/*
 * Looks up views by id and fills fields annotated with AutoView on any target object using
 * reflection. Both public entry points wrap their root (an activity or a view) in a
 * FindViewByIdProxy and pass it to the private initAutoViews. That method resolves each field's
 * id, finds the view and writes it into the field. The annotated fields of each class are
 * collected once and kept in a shared static cache guarded by its own lock. When tagging is on,
 * found views are also stored in the root view's tags under their id, so a later call on the same
 * root is answered from the tags before the hierarchy is searched.
 */
package com.garnotec.android.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garnotec.android.sdk.util.CollectionsUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ViewGetter {

    /**
     * Hides what kind of root is searched, so one resolution loop serves both activities and
     * views; for activities the tag methods report nothing and store nothing.
     */
    private interface FindViewByIdProxy {
        View findViewById(int resourceId);

        View findViewByTag(int resourceId);

        void tagView(View view, int resourceId);
    }

    private ViewGetter() {
    }

    /**
     * The generic return lets the caller assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    public static <T extends View> T get(final View v, final int resourceId) {
        return v.findViewById(resourceId);
    }

    public static <T extends View> T get(AppCompatActivity a, final int resourceId) {
        return a.findViewById(resourceId);
    }

    /**
     * Maps a class to its AutoView fields, including inherited ones; holds at most 100 classes and
     * is shared by every caller.
     */
    private static final HashMap<Class<?>, Field[]> autoViewCache = new HashMap<Class<?>, Field[]>(100);

    @SuppressWarnings("unchecked")
    private static void initAutoViews(final Object target,
                                      final Context context,
                                      final FindViewByIdProxy proxy,
                                      boolean tagViews) throws IllegalAccessException {
        Field[] fields;

        // Only the cache read and update run under the lock; the reflective writes below run
        // outside it on the caller's thread.
        synchronized (autoViewCache) {
            //
            //  Cache the autoviews need to be optimistic, managing the size of cache
            //  by Removing the first entry.
            //
            fields = autoViewCache.get(target.getClass());

            if (fields == null) {
                //
                //  Need to populate the cache collect fields from the class
                //  up through its superclasses, and then filter out only the fields
                //  that have the autoview annotation.
                //
                Class<?> clazz = target.getClass();
                ArrayList<Field> unfiltered = new ArrayList<Field>();

                // Walks up to Object so annotated fields in base classes are filled too;
                // getDeclaredFields includes private fields, which getFields would miss.
                while (clazz != null) {
                    unfiltered.addAll(Arrays.asList(clazz.getDeclaredFields()));
                    clazz = clazz.getSuperclass();
                }

                ArrayList<Field> filtered = CollectionsUtils.filterElements(new ArrayList<Field>(),
                        unfiltered.iterator(),
                        new CollectionsUtils.Filter<Field>() {

                            @Override
                            public boolean accept(Field value) {
                                return value.isAnnotationPresent(AutoView.class);
                            }
                        });

                fields = filtered.toArray(new Field[filtered.size()]);
            }
            //
            //  Manage the cache size, uses an iterator to get 'the first'
            //  element of the set.
            //
            if (autoViewCache.size() >= 100) {
                // Runs on every call, hit or miss, just before the put; it drops one entry picked
                // by HashMap iteration order, so the cache stays at 100 classes or fewer.
                Iterator<Map.Entry<Class<?>, Field[]>> iterator = autoViewCache.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }

            autoViewCache.put(target.getClass(), fields);
        }

        for (final Field field : fields) {
            final AutoView autoView = field.getAnnotation(AutoView.class);
            //
            //  Uses direct ID if it is set in the autoview.
            //
            int id = autoView.resourceId();
            //
            //  Converts the field name if not set.
            //
            if (id <= 0) {
                //
                //  Check the AutoView field for an explicit resourceIdName.
                //
                String resourceIdName = autoView.resourceIdName();

                if (TextUtils.isEmpty(resourceIdName)) {
                    //
                    //  Finally the field name.
                    //
                    resourceIdName = field.getName();
                }

                // getIdentifier returns 0 when the app package has no id of that name, which falls
                // through to the optional check below; a field named titleText with no annotation
                // values is looked up by the name titleText.
                id = context.getResources()
                            .getIdentifier(resourceIdName, "id", context.getPackageName());
            }

            // An id that resolves but whose view is absent from the hierarchy still passes here
            // and leaves the field null; optional only guards against an id that cannot be
            // resolved.
            if (id > 0) {
                // Needed so private annotated fields can be written.
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                View v;

                // With tagging, a view already cached in the root's tags under this id is used
                // instead of a new findViewById search.
                if (tagViews) {
                    v = proxy.findViewByTag(id);
                    if (v == null) {
                        v = proxy.findViewById(id);
                    }
                } else {
                    v = proxy.findViewById(id);
                }

                // A null result is written too, so a view held from an earlier call is cleared
                // when it is no longer found.
                field.set(target, v);

                // Caches the view in the root's tags so the next tagAutoViews on the same root
                // skips the search.
                if (tagViews && v != null) {
                    proxy.tagView(v, id);
                }
            } else if (!autoView.optional()) {
                // Raised only for a non-optional field whose id could not be resolved; fields
                // handled before it have already been written.
                throw new IllegalAccessException("Non optional autoview missing "
                        + field.getName());
            }
        }
    }

    /**
     * No tag caching for activities: tagViews is false, findViewByTag returns null and tagView
     * does nothing.
     */
    public static void initAutoViews(final AppCompatActivity activity) throws IllegalAccessException {
        initAutoViews(activity,
                activity,
                new FindViewByIdProxy() {

                    @Override
                    public View findViewById(int resourceId) {
                        return activity.findViewById(resourceId);
                    }

                    @Override
                    public View findViewByTag(int resourceId) {
                        return null;
                    }

                    @Override
                    public void tagView(View view, int resourceId) {
                    }
                },
                false);
    }

    /**
     * Fills the target's fields from views inside view, such as a holder object bound to a list
     * row; the view's context is used for name lookups and its tags keep the found views between
     * calls.
     */
    public static void tagAutoViews(final Object target, final View view)
            throws IllegalAccessException {
        final FindViewByIdProxy proxy = new FindViewByIdProxy() {

            @Override
            public View findViewById(int resourceId) {
                return view.findViewById(resourceId);
            }

            @Override
            public View findViewByTag(int resourceId) {
                // A tag stored under the same id that is not a View is ignored, and a fresh search
                // is made.
                final Object tag = view.getTag(resourceId);
                if (tag instanceof View) {
                    return (View) tag;
                }
                return null;
            }

            @Override
            public void tagView(View v, int resourceId) {
                view.setTag(resourceId, v);
            }
        };

        initAutoViews(target, view.getContext(), proxy, true);
    }
}
