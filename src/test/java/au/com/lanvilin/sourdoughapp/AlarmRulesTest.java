/*
 * Checks the week arithmetic in Alarm and the schedules that Stage.buildSchedule produces, without
 * any screen. Week offsets are milliseconds counted from Sunday 00:00 and wrap at seven days.
 * Repeating alarms carry a day bit mask: Monday is 2, Tuesday 4, Thursday 16, Friday 32, and 127
 * sets all seven bits. The schedule helper builds from a fixed Wednesday 07:15 base and turns each
 * alarm into one line of weekday, time and name, so whole schedules compare as lists of text.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the alarms panel rests on: week offsets, schedule generation and alarm order. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void weekOffsetsCountFromSundayAndWrapRoundTheWeek() {
		// Tuesday 09:00 lies two days and nine hours past Sunday midnight, so Sunday counts as
		// offset zero.
		assertEquals(2 * DAY + 9 * HOUR, Alarm.toWeekOffset(Alarm.calendarForDay(Calendar.TUESDAY, 9, 0)));
		// The extra 30.5 seconds do not come back: the calendar made from the offset reads second
		// 0.
		Calendar tuesday = Alarm.toCalendar(2 * DAY + 9 * HOUR + 30500);
		assertEquals(Arrays.asList(Calendar.TUESDAY, 9, 0, 0), Arrays.asList(tuesday.get(Calendar.DAY_OF_WEEK),
				tuesday.get(Calendar.HOUR_OF_DAY), tuesday.get(Calendar.MINUTE), tuesday.get(Calendar.SECOND)));
		// From Saturday 00:00, Sunday 01:00 lies 25 hours on, before Friday.
		assertEquals(-1, Alarm.compareWeekOffsets(6 * DAY, HOUR, 5 * DAY));
		// With the two offsets swapped, Friday now comes first from Saturday, and the result flips
		// to 1.
		assertEquals(1, Alarm.compareWeekOffsets(6 * DAY, 5 * DAY, HOUR));

		// A one-off alarm (mask 0) at Monday 00:00, moved back two days, wraps to Saturday: 1 day
		// - 2 days + 7 days = 6 days.
		Alarm once = new Alarm(1, null, DAY, "Once", true, 0);
		once.shiftRelativeTime(-2 * DAY);
		assertEquals(6 * DAY, once.getRelativeTime());
		// A Monday alarm at 00:30 keeps only its time of day, also when moved back past midnight.
		Alarm monday = new Alarm(2, null, HOUR / 2, "Monday", true, 2);
		monday.shiftRelativeTime(-HOUR);
		assertEquals(DAY - HOUR / 2, monday.getRelativeTime());
		// Moving 25 hours forward from 23:30 lands on 00:30 again: 23.5 + 25 = 48.5 hours, less
		// two whole days.
		monday.shiftRelativeTime(DAY + HOUR);
		assertEquals(HOUR / 2, monday.getRelativeTime());

		// With no days set, the trigger is the offset unchanged. With every day set (127), only
		// the time of day is fixed, so the check reduces the result modulo a day.
		assertEquals(5 * HOUR, Alarm.toRelativeTrigger(5 * HOUR, 0));
		assertEquals(HOUR / 2, Alarm.toRelativeTrigger(HOUR / 2, 127) % DAY);
	}

	/**
	 * Builds the current stage's schedule from Wednesday 07:15 and renders each alarm as weekday,
	 * 24-hour time and name, for example "Tue 18:00 Make the Sourdough".
	 */
	private List<String> schedule(Recipe recipe) {
		ArrayList<Alarm> alarms = new ArrayList<>();
		recipe.getCurrentStage().buildSchedule(app, Alarm.calendarForDay(Calendar.WEDNESDAY, 7, 15).getTimeInMillis(), alarms);
		List<String> out = new ArrayList<>();
		for (Alarm alarm : alarms) {
			out.add(Alarm.formatTimeWithPattern(alarm.getRelativeTime(), "EEE HH:mm") + " " + alarm.getName());
		}
		return out;
	}

	@Test
	public void scheduleRunsBackFromTheBreadDoughStartAndOnToTheBake() {
		// In the default recipe the sourdough is made the evening before mixing, the shaped loaves
		// spend the night in the fridge, and the bake follows the next morning.
		assertEquals(Arrays.asList(
				"Tue 18:00 Make the Sourdough",
				"Wed 08:30 Get ready to mix the bread dough",
				"Wed 09:00 Mix the bread dough",
				"Wed 10:30 Turn the dough once",
				"Wed 11:30 Round the dough",
				"Wed 12:00 Shape the loaves and put them in the fridge",
				"Thu 08:00 Take the loaf out of the fridge",
				"Thu 09:20 Heat the oven",
				"Thu 09:50 Boil water for steam",
				"Thu 10:00 Bake at 220 °C",
				"Thu 10:30 Take the bread out of the oven"), schedule(Recipe.createDefault(app)));
	}

	@Test
	public void strictScheduleBakesSeveralLoavesInTurnsAndRyeSkipsTurnsAndFridge() {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setStrictAlarmGeneration(true);
		recipe.setLoafQuantity(3);
		recipe.setUnitsPerBake(2);
		// Three loaves at two per bake need two bakes, 90 minutes apart. Each leaves the fridge
		// two hours before its bake (22:00 for 00:00, 23:30 for 01:30), and rounding becomes
		// "Divide and round".
		assertEquals(Arrays.asList(
				"Tue 18:00 Make the Sourdough",
				"Wed 08:30 Get ready to mix the bread dough",
				"Wed 09:00 Mix the bread dough",
				"Wed 10:30 Turn the dough once",
				"Wed 11:30 Divide and round the dough",
				"Wed 12:00 Shape the loaves and put them in the fridge",
				"Wed 22:00 Take loaves 1 to 2 out of the fridge",
				"Wed 23:20 Heat the oven",
				"Wed 23:30 Take loaf 3 out of the fridge",
				"Wed 23:50 Boil water for steam",
				"Thu 00:00 Bake loaves 1 to 2 at 220 °C",
				"Thu 00:30 Take the bread out of the oven",
				"Thu 01:30 Bake loaf 3 at 220 °C",
				"Thu 02:00 Take the bread out of the oven"), schedule(recipe));

		// The rye style drops the turn and the fridge, so shaping at 11:30 leads to the next
		// morning's oven alarms.
		Recipe rye = Recipe.createDefault(app);
		rye.setAlarmsType(Recipe.BreadStyle.BasicRye);
		assertEquals(Arrays.asList(
				"Tue 18:00 Make the Sourdough",
				"Wed 08:30 Get ready to mix the bread dough",
				"Wed 09:00 Mix the bread dough",
				"Wed 11:30 Shape the rye dough",
				"Thu 09:20 Heat the oven",
				"Thu 09:50 Boil water for steam",
				"Thu 10:00 Bake at 220 °C",
				"Thu 10:30 Take the bread out of the oven"), schedule(rye));
	}

	@Test
	public void aStarterBuildUpIsLaidOutOnceForTwoSourdoughs() {
		Recipe recipe = Recipe.createDefault(app);
		Stage dough = recipe.getCurrentStage();
		Stage sourdough = dough.getRootSourdough();
		// A second sourdough ingredient is copied from the root sourdough. With 20 of starter
		// available, the schedule must still hold exactly one added starter build-up alarm, not
		// one per sourdough.
		dough.addIngredient(new Ingredient(dough, Ingredient.IngredientType.Sourdough, "Rye sour", 10, sourdough.copyForIngredient(null)));
		recipe.setAvailableStarter(20);
		recipe.refreshStarter();
		List<String> builds = new ArrayList<>(schedule(recipe));
		builds.removeIf(alarm -> !alarm.endsWith("Starter build-up (added)"));
		assertEquals(1, builds.size());
	}

	@Test
	public void alarmsSortDayOfWeekAlarmsFirstThenByTimeOnFromTheBase() {
		Recipe recipe = new Recipe(app);
		// The base is Friday 00:00. Repeating alarms lead, and Monday comes before
		// Tuesday-and-Thursday even though its time is later. One-off alarms follow in time order
		// onward from the base, so Sunday 01:00 wraps to the end. The two equal Saturday alarms
		// come out a before b, although b was added first.
		recipe.setAlarmBaseTimeMillis(5 * DAY);
		recipe.getAlarms().addAll(Arrays.asList(
				new Alarm(1, recipe, 5 * DAY + 2 * HOUR, "Friday", true, 0),
				new Alarm(2, recipe, HOUR, "Sunday", true, 0),
				new Alarm(3, recipe, 6 * DAY, "Saturday b", true, 0),
				new Alarm(4, recipe, 6 * DAY, "Saturday a", true, 0),
				new Alarm(5, recipe, HOUR, "Tuesday and Thursday", true, 4 + 16),
				new Alarm(6, recipe, 2 * HOUR, "Monday", true, 2)));
		recipe.sortAlarms();
		List<String> names = new ArrayList<>();
		for (Alarm alarm : recipe.getAlarms()) {
			names.add(alarm.getName());
		}
		assertEquals(Arrays.asList("Monday", "Tuesday and Thursday", "Friday", "Saturday a", "Saturday b", "Sunday"), names);
	}
}
