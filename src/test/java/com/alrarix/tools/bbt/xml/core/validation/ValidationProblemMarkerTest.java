/*
 * Checks that validating an app descriptor with a bad package ID gives one problem, and that
 * ValidationProblemMarker turns it into marker attributes: the constraint code a quick fix uses,
 * the element and feature, the severity, and the line and character range in the text. The
 * positions come from a ValidationUtil.SavedText that is passed to the model's reload and to
 * getAttributes.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ValidationProblemMarkerTest {

    @Test
    void invalidPackageIDGivesAMarkerWithTheQuickFixCodeObjectFeatureAndPosition() throws Exception {
        String text = "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n  <id>com.example</id>\n"
                + "  <packageId>not valid!</packageId>\n</qnx>\n";
        // Wraps the text so positions in the document can be looked up after parsing.
        ValidationUtil.SavedText saved = new ValidationUtil.SavedText(new Document(text));
        Map<Object, Object> options = new HashMap<>();
        // The same SavedText is registered under both option keys, so it both resolves text
        // locations and builds ranges while loading.
        options.put("com.alrarix.tools.bbt.apdescriptor:text_location_resolver", saved);
        options.put("com.alrarix.tools.bbt.apdescriptor:range_factory", saved);
        IAppDescriptorModelReference model = new AppDescriptorModelManager().getModel(URI.createURI("bar-descriptor.xml"));
        // Reloading from the text with these options gives the model its source positions, which
        // getAttributes reads later.
        model.reload(new InputSource(new StringReader(text)), options);

        Diagnostic diagnostic = BBTXMLDiagnostician.INSTANCE.validate(model.getAppDescriptor(), new HashMap<>());
        List<Diagnostic> problems = diagnostic.getChildren();
        // The id is valid, so the package ID is the only problem.
        assertEquals(1, problems.size());
        Map<String, Object> marker = ValidationProblemMarker.getAttributes(problems.get(0), saved);
        // The code is the one SimpleConstraints gives for the validPackageID constraint on
        // APP_DESCRIPTOR.
        assertEquals(SimpleConstraints.getInstance().getConstraintCode(AppDescriptorPackage.Literals.APP_DESCRIPTOR,
                "validPackageID"), marker.get(ValidationProblemMarker.CODE));
        // The root element is reported as "/".
        assertEquals("/", marker.get(ValidationProblemMarker.ELEMENT));
        assertEquals("packageID", marker.get(ValidationProblemMarker.FEATURE));
        assertEquals(IMarker.SEVERITY_ERROR, marker.get(IMarker.SEVERITY));
        assertEquals(3, marker.get(IMarker.LINE_NUMBER));
        // The start and end offsets are indexes into the text, and the range covers the bad value.
        assertTrue(text.substring((Integer) marker.get(IMarker.CHAR_START), (Integer) marker.get(IMarker.CHAR_END))
                .contains("not valid!"));
        model.release();
    }
}
