// Stand-in for the SQLite Android bindings' DefaultDatabaseErrorHandler (not served): handed to openDatabase.
package org.sqlite.database;

/**
 * Empty here. The real handler deletes a corrupt database file.
 */
public class DefaultDatabaseErrorHandler {
}
