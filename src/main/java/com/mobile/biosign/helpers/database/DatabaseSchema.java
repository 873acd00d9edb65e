/*
 * Collects the SQL that builds and tears down the app's local tables. Each table class supplies
 * its own name and CREATE statement, and this class gathers them into lists in a fixed order for
 * the database setup code to run. Drop statements are not written separately but derived from the
 * table-name list.
 */
package com.mobile.biosign.helpers.database;

import java.util.ArrayList;

public class DatabaseSchema {

    /**
     * The "if exists" clause lets the drop run without error when the table is absent.
     */
    private String dropTableSql(String tableName) {
        return "drop table if exists " + tableName;
    }

    static ArrayList<String> getTableNames() {
        ArrayList<String> tableNames = new ArrayList<>();

        tableNames.add(DocumentoDb.getTableName());
        tableNames.add(AccesoTable.getTableName());
        tableNames.add(GeneralDataDb.getTableName());
        tableNames.add(TipoDocumentoDao.getTableName());
        tableNames.add(EndpointsDb.getTableName());
        tableNames.add(BorradorTable.getTableName());
        tableNames.add(TemplateStore.getTableName());
        tableNames.add(PendingSignatureStore.getTableName());

        return tableNames;
    }

    public ArrayList<String> getCreateSqlStatements() {
        ArrayList<String> statements = new ArrayList<>();

        statements.add(DocumentoDb.getCreateTableSql());
        statements.add(AccesoTable.getCreateTableSql());
        statements.add(GeneralDataDb.getCreateTableSql());
        statements.add(TipoDocumentoDao.getCreateSql());
        statements.add(EndpointsDb.getCreateTableSql());
        statements.add(BorradorTable.getCreateTableSql());
        statements.add(TemplateStore.getCreateTableSql());
        statements.add(PendingSignatureStore.getCreateTableSql());
        statements.add(FirmaOfflineDb.getCreateTableSql());

        return statements;
    }

    /**
     * Builds one drop statement per name from getTableNames, in the same order; for example
     * "firmasPendientes" becomes "drop table if exists firmasPendientes".
     */
    public ArrayList<String> getDropSqlStatements() {
        ArrayList<String> statements = new ArrayList<>();

        for (String tableName : getTableNames()) {
            String statement = dropTableSql(tableName);
            statements.add(statement);
        }

        return statements;
    }
}
