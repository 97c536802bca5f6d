/*
 * Checks that DebugTokenManager turns a list of paths, separated by the platform path separator,
 * into debug tokens. A readable token is LOADED with its author, author id, PINs and path. A file
 * that is not a zip, a manifest without an author id, or a missing file each give an INVALID
 * token.
 */
package com.alrarix.tools.bbt.internal.core.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.core.signing.IDebugToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugTokenManagerTest {
    /**
     * A token file shipped with the stub SDK, resolved against the working directory.
     */
    private static final String STUB = new File("stubs/sdk/debugtoken.bar").getAbsolutePath();

    @Test
    void readsTheListedTokens(@TempDir File dir) throws IOException {
        File notAZip = new File(dir, "text.bar");
        Files.writeString(notAZip.toPath(), "not a zip");
        // A valid jar whose manifest has a Package-Author but no author id entry.
        File noAuthorId = new File(dir, "noid.bar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Package-Author", "Someone");
        new JarOutputStream(new FileOutputStream(noAuthorId), manifest).close();

        // Five entries, one of them empty; the empty entry yields no token, so the list holds
        // four: the loaded one, then three invalid ones in path order.
        List<IDebugToken> tokens = new DebugTokenManager().getDebugTokens(String.join(File.pathSeparator, STUB, notAZip.getPath(),
                "", noAuthorId.getPath(), new File(dir, "missing.bar").getPath()));

        IDebugToken token = tokens.get(0);
        assertEquals(IDebugToken.State.LOADED, token.getState());
        assertEquals("Stand-in Author", token.getAuthor());
        assertEquals("gYAAgStandInAuthorId", token.getAuthorId());
        assertEquals(List.of("1234ABCD", "5678EF01"), token.getPINs());
        // The path is compared as an IPath built from the same OS string that was passed in.
        assertEquals(IPath.fromOSString(STUB), token.getPath());
        assertEquals(List.of(IDebugToken.State.INVALID, IDebugToken.State.INVALID, IDebugToken.State.INVALID),
                tokens.subList(1, tokens.size()).stream().map(IDebugToken::getState).toList());
    }
}
