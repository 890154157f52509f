/*
 * Holds the error table's name and columns and builds the SQL that creates it, with an
 * autoincrement id and an integer code, plus an index on the code column.
 */
package app.account;

public class ErrorTable {
    public final static String TABLE_NAME = "error";
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_CODE = "code";
    public final static String[] COLUMNS = {COLUMN_ID,COLUMN_CODE};

    public static String createTableSql() {
        return "create table " + ErrorTable.TABLE_NAME+" ("+ ErrorTable.COLUMN_ID+" integer primary key autoincrement,"
                +ErrorTable.COLUMN_CODE +" integer);";
    }

    public static String createIndexSql() {
       return "create index indexbyhash on "+ErrorTable.TABLE_NAME + "("+ ErrorTable.COLUMN_CODE+");";
    }
}
