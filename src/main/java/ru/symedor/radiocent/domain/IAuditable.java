package ru.symedor.radiocent.domain;

import java.util.Date;

/**
 * Интерфейс задачей которого является хранение сведений о дате создания объекта.
 *
 */
public interface IAuditable {

      Date getCreationDate();
}
