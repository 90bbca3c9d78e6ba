/*
 * Holds greeting text and message, plus entry date and employment days, all as public strings.
 */
package io.rong.imkit.model.workspace;

public class GreetInfo {

    public String greetings;
    public String greetMessage;
    public String entryDate;
    public String employmentDays;

}
