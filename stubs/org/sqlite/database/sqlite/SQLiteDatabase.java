// Stand-in for the SQLite Android bindings' SQLiteDatabase (not served): hands on to org.xerial:sqlite-jdbc, with the ciede2000 SQL function.
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import com.bratavan.colorimetry.Illuminant;
import com.bratavan.colorimetry.LabColor;
import com.bratavan.colorimetry.Observation;
import com.bratavan.colorimetry.ObservationSource;
import com.bratavan.deck.color.ColorMatch;
import com.bratavan.deck.data.DeckColor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.database.DefaultDatabaseErrorHandler;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = 0x00000001;

    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * The factory and errorHandler are ignored here, and failures come out as a RuntimeException
     * wrapping SQLException, where the Android class throws SQLiteException.
     */
    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags, DefaultDatabaseErrorHandler errorHandler) {
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly((flags & OPEN_READONLY) != 0);
            Connection connection = config.createConnection("jdbc:sqlite:" + path);
            // CIEDE2000 of (l1, a1, b1) against (l2, a2, b2), both under D50, by the app's own formula in ColorMatch.
            Function.create(connection, "ciede2000", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    Observation observation = new Observation(ObservationSource.Manual,
                            new LabColor(value_double(0), value_double(1), value_double(2), Illuminant.D50), null, null);
                    DeckColor color = new DeckColor(0, null, "", "", 0,
                            new LabColor(value_double(3), value_double(4), value_double(5), Illuminant.D50));
                    result(new ColorMatch(observation, color).getDeltaE());
                }
            }, 6, Function.FLAG_DETERMINISTIC);
            return new SQLiteDatabase(connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null ? "*" : String.join(", ", columns)).append(" FROM ").append(table);
        appendClause(sql, " WHERE ", selection);
        appendClause(sql, " GROUP BY ", groupBy);
        // HAVING is added even without GROUP BY, where Android's query builder throws
        // IllegalArgumentException.
        appendClause(sql, " HAVING ", having);
        appendClause(sql, " ORDER BY ", orderBy);
        appendClause(sql, " LIMIT ", limit);
        return rawQuery(sql.toString(), selectionArgs);
    }

    private static void appendClause(StringBuilder sql, String name, String clause) {
        if (clause != null && !clause.isEmpty()) {
            sql.append(name).append(clause);
        }
    }

    /**
     * Every row is read at once into a MatrixCursor, unlike the Android class, whose cursor fills
     * a window lazily as it moves.
     */
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet results = statement.executeQuery()) {
                ResultSetMetaData meta = results.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(names);
                while (results.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = results.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
