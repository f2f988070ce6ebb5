/*
 * Sets up the local SQLite database through DbHelper and reads back from it. initDB first creates
 * the VARCST table of name/value settings and inserts each default setting only when no row with
 * that name exists yet. It then creates the user, product, extra scan code, operations, group and
 * stock tables. Each step uses CREATE TABLE IF NOT EXISTS or a count check, so initDB can run on
 * every start without duplicating rows or overwriting settings that were already changed.
 * checkUser reads the same database and returns how many users dbsuser holds.
 */
package ua.in.softcenter.muscleshop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static helpers only; the public constructor is empty and instances carry no state.
 */
public class DB {

    public DB() {

    }
    // Создание таблиц и параметров по умолчанию
    public static void initDB(final Context ctx) {
        // A new DbHelper on each call; getWritableDatabase opens or creates the database that
        // DbHelper names, and all tables below go into it.
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // таблица параметров
        String SQL_CREATE_VARCST_TABLE = "CREATE TABLE IF NOT EXISTS 'VARCST' (name TEXT, valpar TEXT ); ";
        db.execSQL(SQL_CREATE_VARCST_TABLE);
        // Наполнение таблицы
        Cursor cursor = db.rawQuery("select * from VARCST where name = 'srv'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('srv', '203.0.113.10');");
        }
        // Each cursor is closed before the variable is reused for the next lookup.
        cursor.close();
        cursor = db.rawQuery("select * from VARCST where name = 'db'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('db', 'example_db');");
        }
        cursor.close();
        cursor = db.rawQuery("select * from VARCST where name = 'login'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('login', 'example_user');");
        }
        cursor.close();
        cursor = db.rawQuery("select * from VARCST where name = 'pass'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('pass', 'PASSWORD_PLACEHOLDER');");
        }
        cursor.close();
        //--------------------------[ID]---------------------------------------------------
        cursor = db.rawQuery("select * from VARCST where name = 'IDmag'", null);
        if (cursor.getCount() == 0) {
            // Numbers such as IDmag and num_kassa are stored as TEXT, so readers must parse them
            // themselves.
            db.execSQL("insert into VARCST (name, valpar) values ('IDmag', '1');");
        }
        cursor.close();
        //--------------------------[ID КАССЫ]---------------------------------------------------
        cursor = db.rawQuery("select * from VARCST where name = 'num_kassa'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('num_kassa', '1');");
        }
        cursor.close();
        //--------------------------[ПАРОЛЬ АДМИНИСТРАТОРА]---------------------------------------------------
        cursor = db.rawQuery("select * from VARCST where name = 'passAdmin'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('passAdmin', 'ADMIN_PASSWORD_PLACEHOLDER');");
        }
        cursor.close();
        //------------------------[Время последнего обновления]-----------------------------------------------------
        cursor = db.rawQuery("select * from VARCST where name = 'lastDownload'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('lastDownload', '0');");
        }
        cursor.close();
        //-----------------------[АДРЕС ОБНОВЛЕНИЯ]------------------------------------------------------
        cursor = db.rawQuery("select * from VARCST where name = 'addr_update'", null);
        if (cursor.getCount() == 0) {
            db.execSQL("insert into VARCST (name, valpar) values ('addr_update', 'http://203.0.113.20:8080/Apps/TSD_new.apk');");
        }
        cursor.close();
        //-----------------------[ВЕРСИЯ APK]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'apk_version'", null);
        if (cursor.getCount() == 0)
        {
            db.execSQL("insert into VARCST (name, valpar) values ('apk_version', '2131624020');");
        }
        cursor.close();
        //-----------------------[НОМЕР ЧЕКА]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'nrec'", null);
        if (cursor.getCount() == 0)
        {
            // The receipt counter nrec starts at '1'.
            db.execSQL("insert into VARCST (name, valpar) values ('nrec', '1');");
        }
        cursor.close();
        //-----------------------[Адрес принтера]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'addr_print'", null);
        if (cursor.getCount() == 0)
        {
            db.execSQL("insert into VARCST (name, valpar) values ('addr_print', '127.0.0.1');");
        }
        cursor.close();
        //-----------------------[Город для чека]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'print_gorod'", null);
        if (cursor.getCount() == 0)
        {
            // The default text is spliced into the statement as a SQL string literal, so any
            // replacement text must not contain a single quote.
            db.execSQL("insert into VARCST (name, valpar) values ('print_gorod', '" + "г.Николаев" + "');");
        }
        cursor.close();
        //-----------------------[Название фирмы для чека]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'print_firm'", null);
        if (cursor.getCount() == 0)
        {
            db.execSQL("insert into VARCST (name, valpar) values ('print_firm', '" + "Кафешка у моря" + "');");
        }
        cursor.close();
        //-----------------------[Нижняя строка чека]------------------------------------------------------
        cursor=db.rawQuery("select * from VARCST where name = 'print_footer'", null);
        if (cursor.getCount() == 0)
        {
            db.execSQL("insert into VARCST (name, valpar) values ('print_footer', '" + "Всегда рады Вас видеть снова!"+ "');");
        }
        cursor.close();
        //-----------------------------------------[Таблица для пользователей]-----------------------------------------------------
        String SQL_CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS 'dbsuser' (UNAME VARCHAR(25), PASSW VARCHAR(20), SKLAD VARCHAR(255) ,KOD INT )";
        // dbsuser holds a name, password, SKLAD text and an integer KOD per user; checkUser counts
        // its rows.
        db.execSQL(SQL_CREATE_USER_TABLE);
        //-----------------------------------------[Таблица для Товара]-----------------------------------------------------
        String SQL_CREATE_TOVAR_TABLE = "CREATE TABLE IF NOT EXISTS 'tovar' (kod INTEGER, tname TEXT, id_scan TEXT, fasov TEXT, article TEXT, grouptovar int, grnlg int, co1 numeric(15,3), co2 numeric(15,3), co3 numeric(15,3), co4 numeric(15,3), co5 numeric(15,3), co6 numeric(15,3) ) ";
        // tovar holds one row per product: code kod, name tname, main scan code id_scan, fasov,
        // article, group code, grnlg and six numeric(15,3) columns co1 to co6.
        db.execSQL(SQL_CREATE_TOVAR_TABLE);

        String SQL_CREATE_DOPTOVAR_TABLE = "CREATE TABLE IF NOT EXISTS 'dopscankod' (kod INTEGER, id_scan TEXT ) ";
        // dopscankod pairs a kod with an id_scan, so one kod can have further scan codes besides
        // tovar.id_scan.
        db.execSQL(SQL_CREATE_DOPTOVAR_TABLE);
        //-----------------------------------------[Таблица для операций]-----------------------------------------------------
        String SQL_CREATE_OPERGURN_TABLE = "CREATE TABLE IF NOT EXISTS 'opergurn' (dataop datetime, nrec int, kodtov int, otdel int ,kassa int, grnalog int, typoper int, timeop datetime, cena numeric(9,3), kolvo numeric(9,3), skid numeric(5,2), kart int, kassir int, prov varchar(1), opl varchar(1), sumpr numeric(12,2), tcc int, add_sum numeric(8,2), vipl_sum numeric(8,2), dt_close datetime ) ";
        // opergurn is the operations log read by the opergurn screen; each row carries the receipt
        // number nrec, product kodtov, price cena, quantity kolvo and the closing time dt_close,
        // among other fields.
        db.execSQL(SQL_CREATE_OPERGURN_TABLE);
        //-----------------------------------------[Таблица групп товара]-----------------------------------------------------
        String SQL_CREATE_GROUPTOVAR_TABLE = "CREATE TABLE IF NOT EXISTS 'grouptovar' (kod INTEGER, gname TEXT ) ";
        db.execSQL(SQL_CREATE_GROUPTOVAR_TABLE);
        //-----------------------------------------[Таблица остатков]-----------------------------------------------------
        String SQL_CREATE_kart_TABLE = "CREATE TABLE IF NOT EXISTS 'kart' (kod INTEGER, kol numeric(25, 3))" ;
        // kart keeps a quantity kol with three decimals per product kod.
        db.execSQL(SQL_CREATE_kart_TABLE);
    }
    /**
     * Returns the number of rows in dbsuser, 0 when the table is empty. dbsuser must already
     * exist, so initDB has to run before this.
     */
    public static int checkUser(final Context ctx) {
        DbHelper dbHelper = new DbHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // select * is run only for its row count.
        Cursor cursor = db.rawQuery("select * from dbsuser", null);
        int count=0;
        if(cursor.getCount()>0){
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }
}
