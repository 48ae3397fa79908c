package ua.callatix.graf;

/** Strip widget: headline plus up to 3 upcoming changes. */
public class StripWidget extends StatusWidget { }
