package cn.calrania.rsq.model;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * The builder defaults required to true and outParameter to false, so a built param is a mandatory
 * input unless set otherwise.
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class QueryParam implements Serializable {

    /**
     * param name
     */
    private String name;


    /**
     * is required
     */
    @Builder.Default
    private boolean required = true;

    /**
     * sql column type for OUT parameter
     */
    private ColumnSqlType columnSqlType;


    /**
     * is out parameter for procedure call
     */
    @Builder.Default
    private boolean outParameter = false;

    /**
     * Public no-argument constructor, since the all-args constructor is package-private. It keeps
     * the builder's default, so a param read from JSON or YAML without required is mandatory.
     */
    public QueryParam() {
        this.required = true;
    }


}
