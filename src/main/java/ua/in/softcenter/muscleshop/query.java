/*
 * Builds SQL text as strings and runs no query itself. query_mysql holds the selects for active
 * goods, extra scan codes, users, goods groups and stock totals. query_local holds those for the
 * on-device database, including the receipt rows that pay writes into opergurn. Each
 * caller-supplied value passes through escape before it is placed in a quoted literal. Count
 * queries name their single column c and sums ss, so callers read results by those aliases.
 */
package ua.in.softcenter.muscleshop;

public class query {

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escape(String value){

        // Null passes through unchanged, and concatenation then turns it into the text null inside
        // the quotes; e.g. O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");

    }

    public static class query_mysql {

        public static String getUser(String passw){

            String sql = "select * from dbsuser where passw = '"+escape(passw)+"'";

            return sql;

        }

        public static String getTovar(){

            return "select * from tovar t where t.act = 'T' order by tname";

        }

        public static String getTovar_dop(){

            // A goods item can have several extra scan codes in dopscankod; this returns one row
            // per code, for active goods only.
            return "select d.* from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T' ";

        }

        public static String getCountTov(){

            return "select count(*) c from tovar where act = 'T'  ";

        }

        public static String getCountDopScancode(){

            return "select count(d.kod) c from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T'  ";

        }

        public static String getUserList(){

            return "select * from dbsuser ";

        }

        public static String getCountUser(){

            return "select count(*) c from dbsuser ";

        }

        public static String getGrouptov(){

            return "select * from grouptovar g\n" +
                    " where kod in( select grouptovar from tovar)\n ";

        }

        public static String getCountGrouptov(){

            return "select count(*) c from grouptovar where kod in( select grouptovar from tovar)\n";

        }

        public static String getOst(){

            // Stock per goods code is the sum of kol over all kart rows for that code.
            return  "select kod, sum(kol) kol from kart \n" +
                    "group by kod\n ";

        }

        public static String getCountOst(){

            return  "select count(distinct kod) c from kart ";

        }

    }

    public static class query_local {

        public static String getUser(String passw){

            String sql = "select * from dbsuser where passw = '"+escape(passw)+"'";

            return sql;

        }

        public static String getIDScan(String idScan){

            String sql = "select * from tovar t where id_scan = '"+escape(idScan)+"'";

            return sql;

        }

        public static String getIDScan_dop(String idScan){

            String sql = "select t.* from tovar t inner join dopscankod d on d.kod=t.kod where d.id_scan = '"+escape(idScan)+"'";

            return sql;

        }

        public static String getTovar(){

            // The left join keeps goods with no kart rows, whose ost is then null. The group is
            // filtered by the token @gr, which the caller supplies.
            return  "select t.tname, t.fasov, t.id_scan, t.kod, cast(co2 as numeric(15,2)) cena, g.kod gkod, gname, article, sum(k.KOL) ost from tovar t\n" +
                    "inner join grouptovar g on t.grouptovar=g.kod \n" +
                    "left outer join kart k on k.kod=t.kod\n" +
                    "where t.grouptovar = @gr group by t.tname, t.fasov, t.id_scan, t.kod, t.CO1, g.KOD, gname, article \n";

        }

        public static String getTovar2(String tname){

            // Only the column is upper-cased, so the search text must already be upper case to
            // match, e.g. PROT finds Protein bar.
            String sql_getTovar="select t.tname, t.fasov, t.id_scan, t.kod, cast(co2 as numeric(15,2)) cena, g.kod gkod, gname, article, sum(k.KOL) ost from tovar t\n" +
                    "inner join grouptovar g on t.grouptovar=g.kod \n" +
                    "left outer join kart k on k.kod=t.kod\n" +
                    "where t.grouptovar = @gr and UPPER(t.tname) like '%"+escape(tname)+"%' group by t.tname, t.fasov, t.id_scan, t.kod, t.CO1, g.KOD, gname, article \n";

            return sql_getTovar;

        }


        public static String getGrouptov(){

            return "select * from grouptovar order by gname";

        }

        public static String getGrouptov2(String tname){

            // Lists only the groups holding at least one matching item, one row per group.
            String sql="select g.kod, g.gname from grouptovar g inner join tovar t on t.grouptovar = g.kod  " +
                    "where UPPER(t.tname) like '%"+escape(tname)+"%' group by g.kod, g.gname  order by gname";

            return sql;
        }

        public static String getgrnalog(String kodtov){

            String sql="select grnlg from tovar where kod =  '"+escape(kodtov)+"'";

            return sql;
        }


        public static String getCountOpergurn(){

            // prov = 'F' matches the flag pay writes on each new row; the other opergurn queries
            // here share the same filter.
            return "select count(*) c from opergurn where prov = 'F' ";

        }

        public static String getOpergurn(){

            return "select * from opergurn where prov = 'F' ";

        }

        public static String getOpergurnNrec(){

            // Returns one row per receipt (dataop, nrec and its close time dt_close), with sumpr summed.
            return "select dataop, nrec, dt_close, sum(sumpr) ss from opergurn where prov = 'F' group by dataop, nrec, dt_close ";

        }

        public static String getOpergurn_detail(String nrec){

            // Lines in one receipt with the same name, price and quantity merge into one row, with
            // their sumpr added.
            String sql="select o.nrec, t.tname, o.cena, o.kolvo, sum(sumpr) ss from opergurn o " +
                    " inner join tovar t on t.kod = o.kodtov where prov = 'F' and nrec = '"+escape(nrec)+"' group by o.nrec, t.tname, o.cena, o.kolvo ";

            return sql;

        }

        public static String getOpergurn_total(){

            // ifnull makes the total 0 rather than null when no rows match.
            return "select ifnull(sum(sumpr),0) ss from opergurn where prov = 'F' ";

        }
    }

}
