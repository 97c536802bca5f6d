package com.alrarix.tools.bbt.xml.internal.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SWTImageValidatorTest {

	@Test
	void iconsAreLoadedFromTheirContainerInEveryLanguage(@TempDir Path dir) {
		ImageLoader png = new ImageLoader();
		png.data = new ImageData[] { new ImageData(86, 86, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)) };
		png.save(dir.resolve("icon.png").toString(), SWT.IMAGE_PNG); //$NON-NLS-1$
		AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		IconList icons = AppDescriptorFactory.eINSTANCE.createIconList();
		Localized icon = icons.addImage(null, "icon.png"); //$NON-NLS-1$
		icons.addImage("fr", "missing.png"); //$NON-NLS-1$ //$NON-NLS-2$
		app.setIconList(icons);
		Set<Container> contexts = new HashSet<>();
		SWTImageValidator validator = new SWTImageValidator(Display.getDefault(), new IPathResolver() {
			public String resolve(Container context, String path) {
				contexts.add(context);
				return dir.resolve(path).toString();
			}

			public String deresolve(Container context, String absolutePath) {
				return absolutePath;
			}
		});

		Diagnostic result = Diagnostician.INSTANCE.validate(app, Map.of(ImageValidator.class, validator));
		assertEquals(1, result.getChildren().size(), result.toString());
		Diagnostic missing = result.getChildren().get(0);
		assertEquals(Diagnostic.WARNING, missing.getSeverity());
		assertTrue(missing.getMessage().contains("missing.png"), missing.getMessage()); //$NON-NLS-1$
		assertSame(AppDescriptorPackage.Literals.LOCAL_TEXT__VALUE,
				((EStructuralFeature.Setting) missing.getData().get(0)).getEStructuralFeature());
		assertEquals(Set.of(app), contexts);
		assertEquals("86x86", validator.getSize(icon, AppDescriptorPackage.Literals.LOCALIZED__DEFAULT_VALUE, "icon.png") //$NON-NLS-1$ //$NON-NLS-2$
				.toString());
		assertNull(validator.getSize(icon, AppDescriptorPackage.Literals.LOCALIZED__DEFAULT_VALUE, "missing.png")); //$NON-NLS-1$
		validator.dispose();
	}
}
