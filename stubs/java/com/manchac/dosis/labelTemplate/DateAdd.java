// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.SimpleDate;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

/**
 * dateAdd(date, days), the date that many days later. The date is a FreeMarker date or yyyy-MM-dd
 * text.
 */
public class DateAdd implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        int days = Integer.parseInt(DeepUnwrap.unwrap((TemplateModel) args.get(1)).toString());
        LocalDate later = toLocalDate(DeepUnwrap.unwrap((TemplateModel) args.get(0))).plusDays(days);
        return new SimpleDate(java.sql.Date.valueOf(later), TemplateDateModel.DATE);
    }

    static LocalDate toLocalDate(Object val)
    {
        if (val instanceof Date)
        {
            return new java.sql.Date(((Date) val).getTime()).toLocalDate();
        }
        return LocalDate.parse(val.toString());
    }
}
