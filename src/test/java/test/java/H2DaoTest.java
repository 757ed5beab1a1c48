package test.java;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.ktn.edir.rest.h2.H2Dao;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The settings database as the start opens it, in a JVM of its own.
 */
public class H2DaoTest {

    @Test
    public void anOpenThatFailedIsTriedAgain() throws Exception {
        Files.deleteIfExists(Paths.get("ldaprest.mv.db"));
        // While another holds the lock of the database file, the database does not open
        try (RandomAccessFile f = new RandomAccessFile("ldaprest.mv.db", "rw"); FileLock lock = f.getChannel().lock()) {
            assertNull(H2Dao.getInstance());
        }
        assertTrue(H2Dao.getInstance().getConnection().isValid(1));
    }
}
