/*
 * Drives the definition and query endpoints through MockMvc against a freshly reloaded
 * rsq_test_person table. Each test first stores definitions with the admin cookie through define,
 * then runs them through query, which sends no cookie, and checks the JSON. The five rows seeded
 * in setUp, with nulls in age and city, are what every expected name, id and order is computed
 * from. The last test skips HTTP and calls a procedure through commons-dbutils on an rsqDataSource
 * connection to check cursor and value out parameters directly.
 */
package cn.calrania.rsq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.commons.dbutils.CursorOutParameter;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Definitions under /rsq-query-definition and running them at /query/{queryId}, on a table of the
 * rsq database.
 */
class QueryControllerTest extends RsqTestBase {

    /**
     * Stored param list: minId is required and converted as INTEGER, and city is optional VARCHAR.
     * A test removes the exact text "required":true, from this string, so it must stay spelled as
     * written for that replace to match.
     */
    static final String PARAMS = "[{\"name\":\"minId\",\"required\":true,\"columnSqlType\":\"INTEGER\"},"
            + "{\"name\":\"city\",\"required\":false,\"columnSqlType\":\"VARCHAR\"}]";
    /**
     * A named placeholder may appear more than once, as :city does. The cast gives the city
     * placeholder a declared type in the is-null test, and that branch makes a missing city match
     * every row, so minId=4 alone keeps ids 4 and 5.
     */
    static final String SELECT = "select id, name, age from rsq_test_person"
            + " where id >= :minId and (cast(:city as varchar) is null or city = :city)";

    /**
     * Admin login cookie, renewed before each test by setUp; only the definition endpoints are
     * sent it.
     */
    Cookie admin;

    /**
     * Connection source for the rsq database, used only by the direct procedure call in
     * cursorAndValueOutParametersAreRead.
     */
    @Autowired
    @Qualifier("rsqDataSource")
    DataSource rsqDataSource;

    @BeforeEach
    void setUp() throws Exception {
        // Dropping and recreating makes every test start from the same rows whatever an earlier
        // run left: for ids 1 to 5, ages are 30, null, 25, 41, null and cities are Oslo, Rome,
        // Oslo, null, Oslo.
        jdbcTemplate.execute("drop table if exists rsq_test_person");
        jdbcTemplate.execute("create table rsq_test_person(id int primary key, name varchar(20), age int, city varchar(20))");
        jdbcTemplate.execute("insert into rsq_test_person values (1,'Ann',30,'Oslo'),(2,'Ben',null,'Rome'),"
                + "(3,'Cid',25,'Oslo'),(4,'Dee',41,null),(5,'Eve',null,'Oslo')");
        admin = adminCookie();
    }

    /**
     * Stores a SELECT definition under a fresh queryId and asserts success. The JSON is built by
     * concatenation, so sql must hold no double quote or backslash, and params and sortOrders must
     * already be JSON arrays; the dialect is always POSTGRES95.
     */
    String define(String namespace, String sql, String params, boolean paged, String sortOrders) throws Exception {
        String queryId = unique("q");
        mockMvc.perform(post("/rsq-query-definition").cookie(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"queryId\":\"" + queryId + "\",\"namespace\":\"" + namespace + "\",\"sql\":\"" + sql
                                + "\",\"queryParams\":" + params + ",\"sqlDialect\":\"POSTGRES95\",\"queryType\":\"SELECT\","
                                + "\"paged\":" + paged + ",\"sortOrders\":" + sortOrders + "}"))
                .andExpect(jsonPath("$.success").value(true));
        return queryId;
    }

    /**
     * Runs a stored definition with a raw query string and no cookie; an empty parameters string
     * sends just a trailing question mark.
     */
    ResultActions query(String queryId, String parameters) throws Exception {
        return mockMvc.perform(get("/query/" + queryId + "?" + parameters));
    }

    @Test
    void adminManagesDefinitions() throws Exception {
        String namespace = unique("ns");
        // Both definitions share one fresh namespace, so the namespace listing below counts
        // exactly two.
        String queryId = define(namespace, SELECT, PARAMS, false, "[]");
        define(namespace, "select 1", "[]", false, "[]");
        mockMvc.perform(get("/rsq-query-definition/" + queryId).cookie(admin))
                .andExpect(jsonPath("$.data.sql").value(SELECT));
        // The update posts only sql and queryParams to an existing id, and the reply carries the
        // new sql.
        mockMvc.perform(post("/rsq-query-definition/" + queryId).cookie(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sql\":\"select 2 as two\",\"queryParams\":[]}"))
                .andExpect(jsonPath("$.data.sql").value("select 2 as two"));
        // The updated sql takes effect at once: the single row now has column two with value 2.
        query(queryId, "").andExpect(jsonPath("$.data[0].two").value(2));
        // Updating an unknown id answers a message in the body instead of creating a definition.
        mockMvc.perform(post("/rsq-query-definition/" + unique("none")).cookie(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sql\":\"select 1\"}"))
                .andExpect(jsonPath("$.message").value("query definition not found"));
        mockMvc.perform(get("/rsq-query-definition/list?queryId=" + queryId).cookie(admin))
                .andExpect(jsonPath("$.data.totalElements").value(1))
                .andExpect(jsonPath("$.data.content[0].queryId").value(queryId));
        // Listing by namespace uses a default page size of 20, and the definition created first
        // comes second in the content.
        mockMvc.perform(get("/rsq-query-definition/list?namespace=" + namespace).cookie(admin))
                .andExpect(jsonPath("$.data.totalElements").value(2))
                .andExpect(jsonPath("$.data.size").value(20))
                .andExpect(jsonPath("$.data.content[1].queryId").value(queryId));
        mockMvc.perform(delete("/rsq-query-definition/" + queryId).cookie(admin)).andExpect(jsonPath("$.success").value(true));
        // After deletion the run endpoint answers the same not-found message as the update path.
        query(queryId, "").andExpect(jsonPath("$.message").value("query definition not found"));
    }

    @Test
    void runsSelectWithTypedRequiredAndOptionalParams() throws Exception {
        // order by id is appended because the contains matchers check sequence; minId=2 with
        // city=Oslo keeps ids 3 and 5, which are Cid and Eve.
        String queryId = define("demo", SELECT + " order by id", PARAMS, false, "[]");
        query(queryId, "minId=2&city=Oslo").andExpect(jsonPath("$.data[*].name", contains("Cid", "Eve")));
        query(queryId, "minId=4").andExpect(jsonPath("$.data[*].id", contains(4, 5)));
        // Leaving out the required minId, or sending a value the INTEGER conversion cannot parse,
        // answers 400.
        query(queryId, "city=Oslo").andExpect(status().isBadRequest());
        query(queryId, "minId=abc").andExpect(status().isBadRequest());
        // a param stored without "required" is required
        String implicit = define("demo", SELECT, PARAMS.replace("\"required\":true,", ""), false, "[]");
        query(implicit, "city=Oslo").andExpect(status().isBadRequest());
    }

    @Test
    void pagesAndSortsByRequestOrByStoredOrders() throws Exception {
        String stored = "[{\"property\":\"age\",\"direction\":\"DESC\",\"nullHandling\":\"NULLS_LAST\"},"
                + "{\"property\":\"id\",\"direction\":\"ASC\"}]";
        // With stored orders age desc nulls last then id asc, the rows sort as Dee 41, Ann 30, Cid
        // 25, Ben null, Eve null. page=1 with size=2 is the second page counting from zero, so it
        // holds Cid and Ben, and 5 rows in pages of 2 make 3 pages.
        String queryId = define("demo", SELECT, PARAMS, true, stored);
        query(queryId, "minId=1&page=1&size=2")
                .andExpect(jsonPath("$.data.page").value(1))
                .andExpect(jsonPath("$.data.totalElements").value(5))
                .andExpect(jsonPath("$.data.totalPages").value(3))
                .andExpect(jsonPath("$.data.numberOfElements").value(2))
                .andExpect(jsonPath("$.data.content[*].name", contains("Cid", "Ben")));
        // Without page and size all five rows come back, still in the paged shape and sorted by
        // the stored orders.
        query(queryId, "minId=1").andExpect(jsonPath("$.data.content[*].name", contains("Dee", "Ann", "Cid", "Ben", "Eve")));
        // A request sort replaces the stored one entirely. The property.NULLS_FIRST form puts null
        // ages first, ties broken by id desc, so Eve 5 and Ben 2 lead, then ages 25, 30, 41.
        query(queryId, "minId=1&sort=age.NULLS_FIRST,asc&sort=id,desc")
                .andExpect(jsonPath("$.data.content[*].name", contains("Eve", "Ben", "Cid", "Ann", "Dee")));
        // minId=9 matches nothing, which gives an empty page with totalElements 0, not an error.
        query(queryId, "minId=9").andExpect(jsonPath("$.data.totalElements").value(0))
                .andExpect(jsonPath("$.data.content").isEmpty());
        // A sort property holding a semicolon and further words is refused with 400 instead of
        // being placed in the order by clause.
        query(queryId, "minId=1&sort=age;drop table x,desc").andExpect(status().isBadRequest());
    }

    @Test
    void callsProcedureAndAnswersOutParameter() throws Exception {
        // nullif turns an input of 0 into null and null plus 1 stays null, so x=0 gives a null y
        // while x=41 gives 42.
        jdbcTemplate.execute("create or replace procedure rsq_test_add(in x int, out y int)"
                + " language plpgsql as $$ begin y := nullif(x, 0) + 1; end $$");
        String queryId = unique("call");
        // A CALL definition in which y is flagged outParameter; the runs below send only x, and
        // the success of this post is not asserted.
        mockMvc.perform(post("/rsq-query-definition").cookie(admin).contentType(MediaType.APPLICATION_JSON)
                .content("{\"queryId\":\"" + queryId + "\",\"sql\":\"call rsq_test_add(:x, :y)\",\"queryParams\":["
                        + "{\"name\":\"x\",\"required\":true,\"columnSqlType\":\"INTEGER\"},"
                        + "{\"name\":\"y\",\"outParameter\":true,\"columnSqlType\":\"INTEGER\"}],"
                        + "\"sqlDialect\":\"POSTGRES95\",\"queryType\":\"CALL\"}"));
        // The out values are read from the last entry of data, hence the -1 index.
        query(queryId, "x=41").andExpect(jsonPath("$.data[-1].y").value(42));
        query(queryId, "x=0").andExpect(jsonPath("$.data[-1].y").value(nullValue()));
    }

    @Test
    void cursorAndValueOutParametersAreRead() throws Exception {
        // Dropped first because create without or replace fails when the procedure is left from an
        // earlier run.
        jdbcTemplate.execute("drop procedure if exists rsq_test_rows");
        jdbcTemplate.execute("create procedure rsq_test_rows(inout c refcursor, out n int) language plpgsql"
                + " as $$ begin open c for select id from rsq_test_person where id < 3 order by id; n := 2; end $$");
        try (Connection connection = rsqDataSource.getConnection()) {
            // the cursor is read inside the call's transaction
            connection.setAutoCommit(false);
            // The refcursor out value is handed to MapListHandler, giving one map per row; the
            // value out parameter has no handler and arrives as a plain Integer.
            CursorOutParameter cursor = new CursorOutParameter("c", Types.REF_CURSOR, ResultSet.class, new MapListHandler());
            CursorOutParameter count = new CursorOutParameter("n", Types.INTEGER, Integer.class, null);
            // MapHandler handles any result set the call itself returns; the assertions read only
            // the two out parameters.
            new QueryRunner().execute(connection, "call rsq_test_rows(?, ?)", new MapHandler(), cursor, count);
            // Rolling back ends the transaction; the asserts after it still pass because the
            // cursor rows were fetched during execute.
            connection.rollback();
            assertThat(cursor.getValue()).isEqualTo(List.of(Map.of("id", 1), Map.of("id", 2)));
            assertThat(count.getValue()).isEqualTo(2);
        }
    }
}
