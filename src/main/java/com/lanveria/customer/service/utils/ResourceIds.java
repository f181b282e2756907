package com.lanveria.customer.service.utils;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Resolves resource ids by name through reflection on the generated R inner classes.
 */
public class ResourceIds {

	private static ResourceIds instance;
	private static Class drawableClass;
	private static Class layoutClass;
	private static Class stringClass;
	private static Class idClass;

	/**
	 * A class that cannot be found stays null. Lookups against it then throw
	 * IllegalArgumentException.
	 */
	private ResourceIds(Context context) {
		context.getApplicationContext();

		try {
			drawableClass = Class.forName("com.lanveria.customer.service.R$drawable");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			layoutClass = Class.forName("com.lanveria.customer.service.R$layout");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			idClass = Class.forName("com.lanveria.customer.service.R$id");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			Class.forName("com.lanveria.customer.service.R$anim");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			Class.forName("com.lanveria.customer.service.R$style");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			stringClass = Class.forName("com.lanveria.customer.service.R$string");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			Class.forName("com.lanveria.customer.service.R$array");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

		try {
			Class.forName("com.lanveria.customer.service.R$raw");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		}

	}

	/**
	 * Created once. Contexts passed to later calls have no effect.
	 */
	public static ResourceIds getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceIds(context);
		}

		return instance;
	}

	public int getIdRes(String id) {
		return getResId(idClass, id);
	}

	public int getDrawableRes(String id) {
		return getResId(drawableClass, id);
	}

	public int getLayoutRes(String id) {
		return getResId(layoutClass, id);
	}

	public int getStringRes(String id) {
		return getResId(stringClass, id);
	}

	/**
	 * Returns -1 for an unknown name and throws when the resource class was not found. The object
	 * passed to getInt is ignored because R fields are static.
	 */
	private int getResId(Class<?> resClass, String id) {
		if (resClass == null) {
			throw new IllegalArgumentException("ResClass is not initialized.");
		} else {
			try {
				Field field = resClass.getField(id);
				return field.getInt(id);
			} catch (Exception e) {
				e.getMessage();
				return -1;
			}
		}
	}
}
