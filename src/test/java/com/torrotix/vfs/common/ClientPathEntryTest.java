package com.torrotix.vfs.common;

import static org.junit.Assert.*;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientPathEntryTest {

    private static final String SHA_HELLO =
            "SHA-256:Hex:2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";
    private static final String MD5_HELLO = "MD5:Hex:5d41402abc4b2a76b9719d911017c592";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** bin/run.sh (755), src/a.txt ("hello"), src/old.bak, src/sub/c.txt, build/x.txt, top.md, ln -> src/a.txt */
    private File tree() throws Exception {
        File base = tmp.getRoot();
        for (String p : new String[] {"bin/run.sh", "src/a.txt", "src/old.bak", "src/sub/c.txt",
                "build/x.txt", "top.md"}) {
            Path f = new File(base, p).toPath();
            Files.createDirectories(f.getParent());
            Files.write(f, "hello".getBytes(StandardCharsets.UTF_8));
            Files.setPosixFilePermissions(f, PosixFilePermissions.fromString(
                    p.endsWith(".sh") ? "rwxr-xr-x" : "rw-r--r--"));
        }
        Files.createSymbolicLink(new File(base, "ln").toPath(), java.nio.file.Paths.get("src/a.txt"));
        return base;
    }

    private static ClientPathEntry find(ClientPathEntry[] entries, String path) {
        for (ClientPathEntry e : entries) {
            if (e.getPath().equals(path)) {
                return e;
            }
        }
        throw new AssertionError("no entry " + path);
    }

    @Test
    public void entriesFromFileSystemWithPrefix() throws Exception {
        ClientPathEntry[] entries = ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(tree(),
                new String[] {"bin/*", "src/**", "ln"}, new String[] {"**/*.bak", "build/"},
                "\\out\\lib\\", FileListerBuilder.Directories.INCLUDE_ALL,
                FileListerBuilder.Permissions.FILE_EXECUTE_ONLY, FileListerBuilder.Symlinks.INCLUDE,
                "SHA-256", "MD5");

        StringBuilder listed = new StringBuilder();
        for (ClientPathEntry e : entries) {
            listed.append(e.getPath()).append(' ').append(e.getType()).append('\n');
        }
        assertEquals("out/lib DIRECTORY\nout/lib/bin DIRECTORY\nout/lib/bin/run.sh REGULAR\n"
                + "out/lib/ln SYMLINK\nout/lib/src DIRECTORY\nout/lib/src/a.txt REGULAR\n"
                + "out/lib/src/sub DIRECTORY\nout/lib/src/sub/c.txt REGULAR\n", listed.toString());

        ClientPathEntry a = find(entries, "out/lib/src/a.txt");
        assertEquals(Arrays.asList(SHA_HELLO, MD5_HELLO).toString(), a.getAllHashes().toString());
        assertEquals(5, a.getLength());
        assertNull("no execute bit, no permissions", a.getPermissionView(UnixPermissions.class));
        assertEquals("755", find(entries, "out/lib/bin/run.sh")
                .getPermissionView(UnixPermissions.class).getOctalMode());
        assertEquals("src/a.txt", find(entries, "out/lib/ln").getLinkPath());
    }

    @Test
    public void charsetByExtensionOnRegularFilesOnly() throws Exception {
        File base = tree();
        assertTrue(new File(base, "docs.txt").mkdir());
        ClientPathEntry[] entries = new ClientPathEntryBuilder().baseFile(base)
                .directories(FileListerBuilder.Directories.INCLUDE_ALL)
                .symlinks(FileListerBuilder.Symlinks.EXCLUDE).hashAlgorithms("SHA-256")
                .charset(StandardCharsets.ISO_8859_1).extensions(new String[] {"txt"})
                .buildEntries();

        assertEquals(StandardCharsets.ISO_8859_1, find(entries, "src/sub/c.txt").getCharset());
        assertNull(find(entries, "top.md").getCharset());
        assertNull(find(entries, "docs.txt").getCharset());
        for (ClientPathEntry e : entries) {
            assertNotEquals("symlinks excluded", FileType.SYMLINK, e.getType());
        }
    }

    private static String describe(ClientPathEntry e) {
        UnixPermissions p = e.getPermissionView(UnixPermissions.class);
        return e.getPath() + "|" + e.getType() + "|" + e.getVersion() + "|" + e.getLength() + "|"
                + e.getLastModified() + "|" + e.getCharset() + "|" + e.getLinkPath() + "|"
                + e.getAllHashes() + "|"
                + (p == null ? null : p.getOctalMode() + ":" + p.getUser() + ":" + p.getGroup());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        ClientPathEntry file = ClientPathEntry.createFile("d/a.txt", StandardCharsets.UTF_8,
                Hash.hashForString(SHA_HELLO), 5, 123L,
                Collections.singleton(UnixPermissions.createFromOctal("4755", "", "staff")),
                Arrays.asList(Hash.hashForString(MD5_HELLO)));
        assertEquals("d/a.txt|REGULAR|1|5|123|UTF-8|null|[" + SHA_HELLO + ", " + MD5_HELLO
                + "]|4755::staff", describe(file));

        for (ClientPathEntry e : new ClientPathEntry[] {file,
                ClientPathEntry.createSymlink("ln", "d/a.txt", 7L, null),
                ClientPathEntry.createDirectory("d", null, null)}) {
            JSONObject json = new JSONObject(e.toJSON().toString());
            assertEquals(describe(e), describe(ClientPathEntry.fromJSON(json)));
        }
    }

    @Test
    public void fileWithCharsetIsRegularAndSerializes() throws Exception {
        ClientPathEntry file = ClientPathEntry.createFile("b.txt", StandardCharsets.UTF_8,
                Hash.hashForString(SHA_HELLO), 5, 9L, null);
        assertEquals(FileType.REGULAR, file.getType());
        assertEquals(describe(file), describe(ClientPathEntry.fromJSON(file.toJSON())));
    }

    @Test
    public void errorPaths() throws Exception {
        JSONObject json = ClientPathEntry.createDirectory("d", null, null).toJSON();
        json.put("unixPermissions", "9z9:u:g");
        try {
            ClientPathEntry.fromJSON(json);
            fail("bad mode");
        } catch (JSONException expected) {
        }
        try {
            ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(tree(), null, null, "p",
                    null, null, null, "NO-SUCH-HASH");
            fail("unknown algorithm");
        } catch (NoSuchAlgorithmException expected) {
        }
    }
}
