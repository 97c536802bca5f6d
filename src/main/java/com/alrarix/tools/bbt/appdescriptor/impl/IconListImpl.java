/*
 * Specializes ImageListImpl only by reporting the ICON_LIST EClass; the images list and addImage
 * come unchanged from ImageListImpl.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import org.eclipse.emf.ecore.EClass;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.IconList;

/**
 * The icons.
 */
public class IconListImpl extends ImageListImpl implements IconList {

	protected IconListImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ICON_LIST;
	}
}
