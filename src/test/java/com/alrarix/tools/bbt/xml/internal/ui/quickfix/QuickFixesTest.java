/*
 * Checks that the quick fixes clear the validation problems they target. A descriptor with a bad
 * package ID and a binary whose library dependency is not packaged starts with two problem codes.
 * The package ID fix removes the first, and the dependency step removes the second. Files live in
 * a JUnit temporary directory, and an IPathResolver maps asset paths to and from it, so validation
 * resolves asset source paths there.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraintsTest;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.core.validation.BBTXMLDiagnostician;
import com.alrarix.tools.bbt.xml.ui.sdk.BasicAssetsHelper;
import com.google.common.base.Suppliers;

class QuickFixesTest {

    @TempDir
    Path dir;

    /** @return the codes of the problems of the app */
    private List<Integer> codes(AppDescriptor app, Map<Object, Object> context) {
        List<Integer> result = new ArrayList<>();
        for (Diagnostic next : BBTXMLDiagnostician.INSTANCE.validate(app, context).getChildren()) {
            result.add(next.getCode());
        }
        return result;
    }

    @Test
    void eachFixRemovesItsProblem() throws Exception {
        IPathResolver resolver = new IPathResolver() {
            public String resolve(Container context, String path) {
                return dir.resolve(path).toString();
            }

            public String deresolve(Container context, String absolutePath) {
                return dir.relativize(Path.of(absolutePath)).toString();
            }
        };
        Map<Object, Object> context = new HashMap<>();
        // PathResolvers.adapt turns the test resolver into the PathResolver form the validation
        // context expects.
        context.put(PathResolver.class, PathResolvers.adapt(resolver));
        Files.createDirectories(dir.resolve("arm"));
        // hello is written as a binary that needs libfoo.so, and libfoo.so is written beside it;
        // only hello becomes an asset, so the library is left unpackaged.
        Files.write(dir.resolve("arm/hello"), SimpleConstraintsTest.elf("libfoo.so", "libc.so"));
        Files.write(dir.resolve("arm/libfoo.so"), SimpleConstraintsTest.elf());
        AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
        app.setPackageID("bad id!");
        Configuration configuration = AppDescriptorFactory.eINSTANCE.createConfiguration();
        app.getConfigurations().add(configuration);
        Asset hello = AppDescriptorFactory.eINSTANCE.createAsset();
        hello.setSourcePath("arm/hello");
        hello.setTargetPath("hello");
        configuration.getAssets().add(hello);
        // The list is in the diagnostician's child order, so both the codes and their order must
        // match.
        assertEquals(List.of(100, 10), codes(app, context));

        ((Fix) new GeneratePackageIDFix().create(null, null)).doRun(null, null, app);
        assertEquals(List.of(10), codes(app, context));

        // What the dependency fix runs: the library is added as a shared library next to the binary
        Iterable<? extends Asset> added = new BasicAssetsHelper(Suppliers.ofInstance(null), resolver)
                .addRequiredDependencies(hello, configuration).execute(null, null).getResult();
        // The library is appended after hello, so it sits at index 1.
        Asset library = configuration.getAssets().get(1);
        assertEquals(List.of(library), added);
        // The source path stays where the file was found, the target goes under lib, the type is
        // the shared library type and the asset is not an entry point.
        assertEquals("arm/libfoo.so lib/libfoo.so Qnx/Elf false",
                library.getSourcePath() + " " + library.getTargetPath() + " " + library.getType() + " " + library.isEntry());
        assertEquals(List.of(), codes(app, context));
    }
}
