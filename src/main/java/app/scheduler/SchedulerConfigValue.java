/*
 * Immutable SchedulerConfig holding a non-null Clock and values Map, with value-based equals,
 * hashCode and toString. equals accepts any SchedulerConfig and compares through its getters.
 */
package app.scheduler;

import java.util.Map;

import time.Clock;

final class SchedulerConfigValue extends SchedulerConfig {
  private final Clock clock;
  private final Map values;

  SchedulerConfigValue(Clock clock, Map values) {
    // Rejecting nulls here keeps equals and hashCode from failing on either field.
    if (clock == null) {
      throw new NullPointerException("Null clock");
    }
    this.clock = clock;
    if (values == null) {
      throw new NullPointerException("Null values");
    }
    // The map is stored as passed, not copied, so later changes to it show through.
    this.values = values;
  }

  @Override
  Clock getClock() {
    return clock;
  }

  @Override
  Map getValues() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SchedulerConfig) {
      SchedulerConfig that = (SchedulerConfig) o;
      return this.clock.equals(that.getClock())
          && this.values.equals(that.getValues());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.clock.hashCode();
    h$ *= 1000003;
    h$ ^= this.values.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "SchedulerConfig{"
         + "clock=" + clock + ", "
         + "values=" + values
         + "}";
  }

}
