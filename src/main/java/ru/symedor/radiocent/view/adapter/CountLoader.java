package ru.symedor.radiocent.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Stack;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

public class CountLoader {
	/**
	 * Список задач на загрузку списка станций.
	 * */
	protected Queue filtersQueue = new Queue();
	/**
	 * Параметр указывающий на текущий тип списка фильтров (по стране или по
	 * жанру).
	 * */
	private int type;

	/**
	 * Класс взаимодействующий с хранилищем списка радиостанций.
	 * */
	private IRadioStationManagementService radiostationMS;
	/**
	 * Класс управляющий настройками же службой воспроизведения радиостанций.
	 * */
	private IPropertiesManagementService propertiesMS;

	/**
	 * Поток для выполнения задач на загрузку списка станций.
	 */
	private FiltersLoader countLoaderThread = new FiltersLoader();

	/**
	 * Базовый адаптер обновляемый в потоке.
	 * */
	private BaseAdapter adapter;

	/**
	 * Конструктор класса CountLoader.
	 * 
	 * @param context
	 *            Контекст.
	 * @param type
	 *            Параметр указывающий на текущий тип списка фильтров (по стране
	 *            или по жанру).
	 * @param radiostationMS
	 *            Класс взаимодействующий с хранилищем списка радиостанций.
	 * @param propertiesMS
	 *            Класс управляющий настройками же службой воспроизведения
	 *            радиостанций.
	 * @param adapter
	 *            Базовый адаптер обновляемый в потоке.
	 */
	public CountLoader(Context context, int type,
			IRadioStationManagementService radiostationMS,
			IPropertiesManagementService propertiesMS, BaseAdapter adapter) {
		// понизим приоритет потока
		countLoaderThread.setPriority(Thread.MIN_PRIORITY);

		this.type = type;
		this.radiostationMS = radiostationMS;
		this.propertiesMS = propertiesMS;
		this.adapter = adapter;
	}

	/**
	 * Назначить отображение количества радиостанций в определенной стране или
	 * жанре.
	 * 
	 * @param filter
	 *            Название страны или жанра.
	 * @param textView
	 *            Текствое поле.
	 */
	public void displayCount(IFilter filter, TextView textView) {
		textView.setTag(filter);
		queue(filter, textView);
		textView.setText("");
	}

	/**
	 * Остановить рабочий поток.
	 * */
	public void stopThread() {
		countLoaderThread.interrupt();
	}

	/**
	 * Добавить задачу на загрузку списка станций.
	 * 
	 * @param filter
	 *            Фильтры
	 * @param textView
	 *            Текствое поле.
	 */
	private void queue(IFilter filter, TextView textView) {
		this.filtersQueue.clean(textView);
		FilterToLoad filterToLoad = new FilterToLoad(filter, textView);
		synchronized (filtersQueue.filtersToLoad) {
			filtersQueue.filtersToLoad.push(filterToLoad);
			filtersQueue.filtersToLoad.notifyAll();
		}
		// запускаем поток
		if (countLoaderThread.getState() == Thread.State.NEW)
			countLoaderThread.start();
	}

	/**
	 * Класс задачи на загрузку списка станций.
	 */
	private class FilterToLoad {
		/**
		 * Фильтры.
		 * */
		public IFilter filter;
		/**
		 * Текствое поле.
		 * */
		public TextView textView;

		/**
		 * Конструктор класса FilterToLoad.
		 * 
		 * @param filter
		 *            Фильтры
		 * @param textView
		 *            Текствое поле.
		 */
		public FilterToLoad(IFilter filter, TextView textView) {
			this.filter = filter;
			this.textView = textView;
		}
	}

	/**
	 * Очередь задач на загрузку списка станций.
	 */
	class Queue {

		/**
		 * Список задач на загрузку списка станций.
		 * */
		private Stack<FilterToLoad> filtersToLoad = new Stack<FilterToLoad>();

		/**
		 * Удалить текущую задачу на загрузку списка станций.
		 * 
		 * @param textView
		 *            Текствое поле.
		 */
		public void clean(TextView textView) {
			filtersToLoad.remove(textView);
		}
	}

	/**
	 * Класс задачи обновляющей список станций.
	 */
	class FiltersLoader extends Thread {
		public void run() {
			try {
				do {
					// thread waits until filters are added; the size is checked under the lock
					// that queue holds while it pushes and notifies
					synchronized (filtersQueue.filtersToLoad) {
						if (filtersQueue.filtersToLoad.size() == 0)
							filtersQueue.filtersToLoad.wait();
					}
					if (filtersQueue.filtersToLoad.size() != 0) {
						FilterToLoad filterToLoad;
						synchronized (filtersQueue.filtersToLoad) {
							filterToLoad = filtersQueue.filtersToLoad.pop();
						}
						IFilter filter = filterToLoad.filter;
						int count = 0;
						switch (type) {
						case FilterListAdapter.COUNTRY_FILTER_LIST: {
							try {
								count = radiostationMS.getCountStation(
										propertiesMS.getCurrentGenre(),
										filter.getId(),
										propertiesMS.getCurrentNameFilter());
							} catch (Exception e) {
								count = 0;
							}
							break;
						}

						case FilterListAdapter.GENRE_FILTER_LIST: {
							try {
								count = radiostationMS.getCountStation(
										filter.getId(),
										propertiesMS.getCurrentCountry(),
										propertiesMS.getCurrentNameFilter());
							} catch (Exception e) {
								count = 0;
							}
							break;
						}

						default:
							break;
						}

						filter.setCount(count);

						if (((IFilter) filterToLoad.textView.getTag())
								.equals(filterToLoad.filter)) {
							CountDisplayer countDisplayer = new CountDisplayer();
							try {
								((Activity) filterToLoad.textView.getContext())
										.runOnUiThread(countDisplayer);
							} catch (Exception e) {
								filterToLoad.textView.post(countDisplayer);
							}
						}
					}
				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Класс обновляющий список станций.
	 * 
	 */
	class CountDisplayer implements Runnable {
		public void run() {
			adapter.notifyDataSetChanged();
		}
	}

}
