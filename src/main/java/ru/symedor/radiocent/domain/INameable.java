package ru.symedor.radiocent.domain;

/**
 * Интерфейс задачей которого является хранение сведений об объекте, который имеет имя.
 *
 */
public interface INameable {

   void setName(String name);
   String getName();
}
