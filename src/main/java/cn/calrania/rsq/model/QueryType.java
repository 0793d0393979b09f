/*
 * Names the two kinds of stored query: a plain SQL select, or a function or procedure call.
 */
package cn.calrania.rsq.model;

public enum  QueryType {

    SELECT("sql query"),
    CALL("function or procedure call");

    String name;

    QueryType(String name) {
        this.name = name;
    }
}
