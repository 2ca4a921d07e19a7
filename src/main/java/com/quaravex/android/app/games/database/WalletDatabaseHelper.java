/*
 * Opens the wallet SQLite database, creates the Wallet table on first use and brings older
 * databases up to the current version one step at a time. Each step looks up its migration in an
 * array indexed by target version. It then runs either a bundled SQL asset script or a
 * reflectively loaded upgrade class, inside a transaction per step. Asset-read, SQL and reflection
 * failures are rethrown as SQLiteException, so the failing step rolls back and the loop stops
 * before any later step.
 */
package com.quaravex.android.app.games.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.android.logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class WalletDatabaseHelper extends SQLiteOpenHelper {

    private static enum MigrationType {
        SQL_SCRIPT,
        CODE
    }

    private static class Migration {
        private int version;
        private MigrationType type;

        public int getVersion() {
            return version;
        }

        public MigrationType getType() {
            return type;
        }

        Migration(int version, MigrationType type) {
            this.version = version;
            this.type = type;
        }
    }

    /**
     * Must equal the number of entries in migrations. An upgrade to this version reads
     * migrations[DATABASE_VERSION - 1], so raising it without adding an entry makes the last step
     * index past the array.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "app_database";

    /**
     * Kept only so migration scripts can be read from the app's assets.
     */
    private Context context;

    /**
     * Entry i describes the step that reaches version i + 1, so entries must stay in ascending
     * version order with no gaps.
     */
    private Migration[] migrations = new Migration[] {
            new Migration(1, MigrationType.CODE),
            new Migration(2, MigrationType.SQL_SCRIPT),
            new Migration(3, MigrationType.SQL_SCRIPT),
            new Migration(4, MigrationType.SQL_SCRIPT),
            new Migration(5, MigrationType.SQL_SCRIPT),
            new Migration(6, MigrationType.SQL_SCRIPT),
            new Migration(7, MigrationType.SQL_SCRIPT),
            new Migration(8, MigrationType.SQL_SCRIPT),
            new Migration(9, MigrationType.SQL_SCRIPT),
    };

    public WalletDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the current schema directly from WalletItem, and no migration is
        // run.
        db.beginTransaction();
        try {
            db.execSQL(WalletItem.createTableSql());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Equal or lower versions make this a no-op.
        if (oldVersion < newVersion) {
            // Steps run consecutively; for example old 6 and new 9 run 6→7, 7→8 and 8→9, each in
            // its own transaction.
            for (int version = oldVersion; version < newVersion; ++version) {
                runUpgradeStep(db, version, version + 1);
            }
        }
    }

    private void runUpgradeStep(SQLiteDatabase db, int fromVersion, int toVersion) {
        Logger.debug("Upgrading database from version %1$d to version %2$d...", fromVersion, toVersion);
        // For example, toVersion 9 reads migrations[8], the last entry.
        Migration migration = migrations[toVersion - 1]; // subtract 1 because migrations array is 0 indexed and toVersion
                                                         // number is 1 indexed

        db.beginTransaction();
        try {
            switch (migration.getType()) {
                case SQL_SCRIPT:
                    runSqlMigration(db, migration);
                    break;
                case CODE:
                    executeCodeMigration(db, migration);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            // Both migration paths report failures as SQLiteException. Rethrowing skips
            // setTransactionSuccessful, so endTransaction in the finally block rolls the step
            // back.
            throw createSqlException(ex, "Upgrading database from version %1$d to version %2$d failed.", fromVersion,
                    toVersion);
        } finally {
            db.endTransaction();
        }

        Logger.debug("Upgrading database from version %1$d to version %2$d succeeded.", fromVersion, toVersion);
    }

    private void runSqlMigration(SQLiteDatabase db, Migration migration) {
        String path = getScriptPath(migration.getVersion());
        executeSqlScript(context, db, path);
    }

    private String getScriptPath(int version) {
        // Zero-pads the version to three digits, for example version 7 gives
        // database/app_database/v007_migrate.sql.
        return String.format(Locale.US, "database/app_database/v%1$03d_migrate.sql", version);
    }

    /**
     * Executes the SQL script in {@code path} using the passed in database. If multiple SQL
     * statements are present in the script they must be separated by a ; character. The ;
     * character can only be used to separate SQL statements. It should not be used anywhere else in
     * the script.
     */
    private void executeSqlScript(Context context, SQLiteDatabase db, String path) {
        String text;
        try {
            text = PackageUtils.readAsset(context, path);
        } catch (IOException ex) {
            throw createSqlException(ex, "Failed to execute SQL script %1$s.", path);
        }

        try {
            // Blank pieces are skipped, such as the whitespace after a trailing semicolon.
            for (String statement : text.split(";")) {
                if (!TextUtils.isEmpty(statement.trim())) {
                    db.execSQL(statement);
                }
            }
        } catch (SQLException ex) {
            throw createSqlException(ex, "Failed to execute SQL script %1$s.", path);
        }
    }

    /**
     * Instantiates the class $packageName.V$version3Upgrade and calls its method
     * execute(SQLiteDatabase database) on that instance.
     */
    private void executeCodeMigration(SQLiteDatabase db, Migration migration) {
        // The class is looked up in this class's own package, for example version 1 gives
        // V001Upgrade there. It needs a no-argument constructor that newInstance can call, plus a
        // public execute(SQLiteDatabase) method.
        String className = String.format(Locale.US, "%1$s.V%2$03dUpgrade",
                this.getClass().getPackage().getName(), migration.getVersion());
        String methodName = "execute";
        try {
            Class<?> clazz = Class.forName(className);
            Object object = clazz.newInstance();

            Method migrationMethod = clazz.getMethod(methodName, SQLiteDatabase.class);
            migrationMethod.invoke(object, db);
        } catch (ClassNotFoundException ex) {
            throw createSqlException(ex, "Failed to execute code upgrade, %1$s class not found.", className);
        } catch (InstantiationException ex) {
            throw createSqlException(ex,
                    "Failed to execute code upgrade, %1$s class could not be instantiated.", className);
        } catch (NoSuchMethodException ex) {
            throw createSqlException(ex, "Failed to execute code upgrade, %1$s.%2$s is missing.", className,
                    methodName);
        } catch (IllegalAccessException ex) {
            throw createSqlException(ex, "Failed to execute code upgrade, illegal access of %1$s.%2$s.",
                    className,
                    methodName);
        } catch (IllegalArgumentException ex) {
            throw createSqlException(ex,
                    "Failed to execute code upgrade, %1$s.%2$s could not be called.", className, methodName);
        } catch (InvocationTargetException ex) {
            // The exception thrown inside execute arrives wrapped in this one, which becomes the
            // cause of the new exception.
            throw createSqlException(ex, "Failed to execute code upgrade, %1$s.%2$s threw exception.", className,
                    methodName);
        }
    }

    private SQLiteException createSqlException(Throwable cause, String messageFormat, Object... args) {
        String message = String.format(Locale.getDefault(), messageFormat, args);
        // On Jelly Bean and later the original exception is attached as the cause. On older levels
        // only its message is appended to the text.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new SQLiteException(message, cause);
        } else {
            return new SQLiteException(String.format(Locale.getDefault(), "%1s Reason: %2$s.",
                    message, cause.getMessage()));
        }
    }
}
