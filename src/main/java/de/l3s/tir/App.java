/*
 * Counts how many documents in a Lucene index on disk match each of a fixed list of queries that
 * pair free text with a year range. Each query string is split at "@" into a text part and a
 * "start-end" year part. The text part is parsed against one field and the years become a range on
 * a date field. Both become required clauses of one boolean query, and only the hit count is
 * printed.
 */
package de.l3s.tir;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class App {
    
    /**
     * The arguments are the index directory, the text field name, the date field name, and a flag
     * choosing how dates are matched. Any missing argument throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        Path path = FileSystems.getDefault().getPath(args[0]);
        boolean termRange;

        // A value of "true" (any case) selects string range matching on yyyyMMdd terms; any other
        // value selects numeric LongPoint matching on epoch milliseconds.
        if (Boolean.parseBoolean(args[3])) {
            termRange = true;
        } else {
            termRange = false;                
        }
        
        Directory index = null;
        
        try {
            index = FSDirectory.open(path);
        } catch (IOException e1) {
            e1.printStackTrace();
            // Nothing useful can run without the index, so the program stops with a nonzero
            // status.
            System.exit(1);
        }

        Analyzer analyzer = new StandardAnalyzer();

        IndexSearcher searcher = null;
        try {
            IndexReader reader = DirectoryReader.open(index);
            searcher = new IndexSearcher(reader);
            System.out.println("Number of docs in index:" + reader.numDocs());
            System.out.println("Number of docs in collection:55927");
            System.out.println();
        } catch (IOException e1) {
            e1.printStackTrace();
            System.exit(1);
        }

        ArrayList<String> testQueries = new ArrayList<String>();
        testQueries.add("america@ 2011-2013");
        testQueries.add("china@ 2011-2013");
        testQueries.add("republic of ireland@ 2011-2011");
        testQueries.add("diabetes in young children@ 2011-2012");
        testQueries.add("diabetes in young children@ 2011-2009");
        
        Query q;
        for (String querystr : testQueries) {
            String contentQuery = querystr.split("@")[0].trim();
            String dateQuery = querystr.split("@")[1].trim();

            Integer startYear = Integer.parseInt(dateQuery.split("-")[0]);
            // The year is offset by 1900 and the month is zero-based, so 2011 gives midnight UTC
            // on 1 January 2011 in milliseconds.
            long startDate = Date.UTC(startYear -1900, 0, 1, 0, 0, 0);
            
            Integer endYear = Integer.parseInt(dateQuery.split("-")[1]);
            // Month 11 is December, so the bound is midnight at the start of 31 December.
            long endDate = Date.UTC(endYear -1900, 11, 31, 0, 0, 0);

            // For "2011-2013" the bounds are "20110101" and "20131231", both inclusive. This works
            // because byte order matches date order for fixed-width yyyyMMdd terms.
            BytesRef lowerTerm = new BytesRef(dateQuery.split("-")[0] + "0101");
            BytesRef upperTerm = new BytesRef(dateQuery.split("-")[1] + "1231");
            TermRangeQuery tqr = new TermRangeQuery(args[2], lowerTerm, upperTerm, true, true);
                     
            try {
                BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
                q = new QueryParser(args[1], analyzer).parse(contentQuery);
                booleanQuery.add(q, BooleanClause.Occur.MUST);
                
                if (termRange) {
                    q = tqr;
                } else {
                    q = LongPoint.newRangeQuery(args[2], startDate, endDate);
                }
                booleanQuery.add(q, BooleanClause.Occur.MUST);
                TotalHitCountCollector count = new TotalHitCountCollector();
                searcher.search(booleanQuery.build(), count);
                System.out.println("Query: " + querystr);
                System.out.println("Total Hits: " + count.getTotalHits());
            } catch (ParseException | IOException e) {
                // Errors are printed, and the loop goes on with the next query.
                e.printStackTrace();
            }
            
        }
    }

}
