/*
 * Checks the command-line App against a small Lucene index built in a temporary folder, where each
 * document holds analyzed body text, a LongPoint epoch-millisecond date and an exact yyyyMMdd day
 * term. Two tests run App.main in this JVM with stdout captured, then check the printed document
 * count and the hit count for each query. They pass different date fields and flags but expect the
 * same counts. The last test starts a separate JVM on an empty folder so its exit status and
 * combined output can be checked.
 */
package de.l3s.tir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {

    /**
     * TemporaryFolder gives each test a fresh directory, so every test builds its own index.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Text and yyyyMMdd day, with documents on the range edges and just outside them.
    private static final String[][] DOCS = {
        {"america", "20110101"}, {"america", "20131231"}, {"america", "20101231"},
        {"america china", "20140101"}, {"china", "20120615"},
        {"republic of ireland", "20111231"}, {"ireland", "20120101"},
        {"diabetes young children", "20121231"}, {"children", "20130101"}
    };

    /**
     * Query and expected hit count, in pairs; for example, america in 2011-2013 gives 2, because
     * the 2010 and 2014 america documents fall outside the range, and the reversed 2011-2009 range
     * matches nothing.
     */
    private static final String[] HITS = {
        "america@ 2011-2013", "2", "china@ 2011-2013", "1", "republic of ireland@ 2011-2011", "1",
        "diabetes in young children@ 2011-2012", "1", "diabetes in young children@ 2011-2009", "0"
    };

    private String index() throws Exception {
        File dir = folder.newFolder("index");
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(dir.toPath()),
                new IndexWriterConfig(new StandardAnalyzer()))) {
            for (String[] d : DOCS) {
                // BASIC_ISO_DATE reads yyyyMMdd, and UTC midnight fixes the value: 20110101
                // becomes 1293840000000.
                long millis = LocalDate.parse(d[1], DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                Document doc = new Document();
                doc.add(new TextField("body", d[0], Field.Store.NO));
                doc.add(new LongPoint("date", millis));
                // Unanalyzed yyyyMMdd terms sort in date order, so a term range gives the same
                // results as the LongPoint range.
                doc.add(new StringField("day", d[1], Field.Store.NO));
                writer.addDocument(doc);
            }
        }
        return dir.getPath();
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before main returns.
        System.setOut(new PrintStream(bytes, true));
        try {
            App.main(args);
        } finally {
            System.setOut(out);
        }
        // Normalizing line breaks lets the expected strings use \n on any platform.
        return bytes.toString().replace(System.lineSeparator(), "\n");
    }

    private static void assertCounts(String output) {
        assertTrue(output, output.contains("Number of docs in index:" + DOCS.length + "\n"));
        for (int i = 0; i < HITS.length; i += 2) {
            assertTrue(output, output.contains("Query: " + HITS[i] + "\nTotal Hits: " + HITS[i + 1] + "\n"));
        }
    }

    @Test
    public void countsHitsWithLongPointRange() throws Exception {
        assertCounts(run(index(), "body", "date", "false"));
    }

    @Test
    public void countsHitsWithTermRangeInAnyCase() throws Exception {
        assertCounts(run(index(), "body", "day", "TRUE"));
    }

    @Test
    public void emptyIndexFolderExitsWithOne() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), App.class.getName(),
                folder.newFolder("empty").getPath(), "body", "date", "false")
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 1, p.waitFor());
        assertTrue(output, output.contains("IndexNotFoundException"));
        assertFalse(output, output.contains("NullPointerException"));
    }
}
