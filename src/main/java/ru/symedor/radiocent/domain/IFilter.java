package ru.symedor.radiocent.domain;

/**
 * Интерфейс задачей которого является хранение сведений о фильтре.
 *
 */
public interface IFilter extends IDomainObject<Integer>, INameable {
   void setCount(Integer value);
   Integer getCount();
}
