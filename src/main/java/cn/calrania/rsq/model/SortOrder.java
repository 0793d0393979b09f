/*
 * A serializable form of Spring Data's Sort.Order that can be built or stored as a plain bean.
 * from copies a Sort.Order's four fields into it, and toJpaOrder rebuilds a Sort.Order from them.
 * Direction defaults to Sort.DEFAULT_DIRECTION and null handling defaults to NATIVE.
 */
package cn.calrania.rsq.model;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.springframework.data.domain.Sort;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SortOrder implements Serializable {
   @Builder.Default
   private Sort.Direction direction = Sort.DEFAULT_DIRECTION;

   private String property;

   private boolean ignoreCase;

   @Builder.Default
   private Sort.NullHandling nullHandling = Sort.NullHandling.NATIVE;

   public SortOrder() {

   }

   public static SortOrder from(Sort.Order order){
      SortOrder sortOrder = SortOrder.builder()
              .direction(order.getDirection())
              .property(order.getProperty())
              .ignoreCase(order.isIgnoreCase())
              .nullHandling(order.getNullHandling())
              .build();
      return sortOrder;
   }

   /**
    * The Sort.Order constructor has no ignore-case argument, so that flag is applied afterwards
    * through ignoreCase().
    */
   public Sort.Order toJpaOrder(){
      Sort.Order order = new Sort.Order(direction, property, nullHandling);
      if (ignoreCase){
        return  order.ignoreCase();
      }
      return order;
   }
}
