package ru.symedor.radiocent.domain;

import java.io.Serializable;

/**
 * Интерфейс задачей которого является хранение сведений об объекте.
 * Данный интерфейс является обобщением для объектов, имеющих поле идентификатора.
 *
 */
public interface IDomainObject<I extends Serializable> extends Serializable {

    /**
     * Задает id объекта
     * @param id id объекта
     */
	void setId(I id);

    /**
     * Возвращает id объекта
     * @return id объекта
     */
	I getId();
}
