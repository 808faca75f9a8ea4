package com.raizlabs.android.dbflow.config;

import ir.brabetix.madyar.Entities.exam.ExamAnswers;
import ir.brabetix.madyar.Entities.exam.ExamAnswersImage;
import ir.brabetix.madyar.Entities.exam.ExamAnswersImage_Table;
import ir.brabetix.madyar.Entities.exam.ExamAnswers_Table;
import ir.brabetix.madyar.Entities.exam.ExamStartTime;
import ir.brabetix.madyar.Entities.exam.ExamStartTime_Table;
import ir.brabetix.madyar.database.MadyarDatabase;

/**
 * The app's database as DBFlow's annotation processor lists it (generated-style, like the _Table
 * classes): MadyarDatabase at version 2 with the three exam tables, and Migration2 bringing it to
 * version 2. FlowManager.init finds this class by its name.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    DatabaseDefinition database = new DatabaseDefinition("MadyarDatabase", 2);
    database.addModelAdapter(new ExamAnswers_Table(database));
    database.addModelAdapter(new ExamAnswersImage_Table(database));
    database.addModelAdapter(new ExamStartTime_Table(database));
    database.addMigration(2, new MadyarDatabase.Migration2(ExamAnswers.class));
    putDatabase(database);
  }
}
