package cn.calrania.helper.sql.builder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Stand-in for the maker's SQL helper library: collects specifications and joins them with and,
 * with only the members this project calls.
 */
public class JpaSpecBuilder<T> {

    private final List<Specification<T>> specifications = new ArrayList<>();

    public static <T> JpaSpecBuilder<T> newInstance() {
        return new JpaSpecBuilder<>();
    }

    public JpaSpecBuilder<T> and(Specification<T> specification) {
        specifications.add(specification);
        return this;
    }

    /**
     * With nothing added the result matches every row.
     */
    public Specification<T> build() {
        Specification<T> result = Specification.where(null);
        for (Specification<T> specification : specifications) {
            result = result.and(specification);
        }
        return result;
    }
}
