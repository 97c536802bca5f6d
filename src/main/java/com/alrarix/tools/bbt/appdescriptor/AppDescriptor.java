/*
 * Root of the descriptor model: adds configurations, entry points, package identity, build ID and
 * author details to what a Container holds.
 */
package com.alrarix.tools.bbt.appdescriptor;

import java.io.IOException;

import org.eclipse.emf.common.util.EList;

import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

/**
 * The application descriptor, root of the model.
 */
public interface AppDescriptor extends Container {

	EList<Configuration> getConfigurations();

	EList<EntryPoint> getEntryPoints();

	String getPackageName();

	void setPackageName(String value);

	String getPackageID();

	void setPackageID(String value);

	String getPackageVersion();

	void setPackageVersion(String value);

	EList<String> getPackageLocale();

	/**
	 * The build ID is unsettable: a set flag kept apart from the value tells whether it was given,
	 * so an explicit 0 and an absent ID differ only in isSetBuildID.
	 */
	int getBuildID();

	void setBuildID(int value);

	/**
	 * unsetBuildID clears the flag and puts the value back to 0, so getBuildID then returns 0 and
	 * isSetBuildID returns false.
	 */
	void unsetBuildID();

	boolean isSetBuildID();

	/** @return the path of the file holding the build ID, relative to the project */
	String getBuildIDFile();

	void setBuildIDFile(String value);

	/**
	 * The build ID file is used instead of the number only while this flag is set, see
	 * getBuildID(PathResolver).
	 */
	void unsetBuildIDFile();

	boolean isSetBuildIDFile();

	String getAuthorName();

	void setAuthorName(String value);

	String getAuthorID();

	void setAuthorID(String value);

	/** @return the first configuration with this name, or {@code null} */
	Configuration getConfigurationByName(String name);

	/**
	 * The build ID as stored: the number in the build ID file if one is set, else the build ID.
	 *
	 * @param resolver resolves the build ID file path
	 * @throws IOException if the file cannot be read
	 * @throws NumberFormatException if the file does not hold a number
	 */
	int getBuildID(PathResolver resolver) throws IOException;
}
