package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Container;

/**
 * Resolves the relative paths of a descriptor to file-system paths.
 */
public interface PathResolver {

	/**
	 * @param context the application or configuration the path belongs to
	 * @param path a path as written in the descriptor
	 * @return the absolute file-system path, or {@code null} for a {@code null} path
	 */
	String resolve(Container context, String path);
}
