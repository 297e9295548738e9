/*
 * Declares an empty class with no fields or methods.
 */
package cn.dortalor.med_sys_patient;

public class WeekView 
{
}
